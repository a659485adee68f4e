package com.galvetia.bizmob.coway.iocare.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.nfc.Tag;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.download.AbstractDownloadService;
import com.galvetia.bizmob.core.env.EnvConfig;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider;
import com.galvetia.bizmob.core.util.file.FileUtil;
import com.galvetia.bizmob.core.util.image.ImageHelper;
import com.galvetia.bizmob.core.util.image.ImageUtil;
import com.galvetia.bizmob.core.util.log.AppLogger;
import com.galvetia.bizmob.core.util.mode.ModeSetting;
import com.galvetia.bizmob.core.view.crash.CrashHandler;
import com.galvetia.bizmob.view.DummyActivity;
import com.galvetia.bizmob.view.ErrorView;
import com.galvetia.bizmob.view.MainView;

import java.io.File;
import java.util.Locale;

/**
 * 앱 실행 초기화
 */
public class Init extends BMCInit {

	/**
	 * In this method only the dev and release branches assign testMode, liveMode and logEnabled.
	 * The fop, ustest and pre branches leave them untouched, so they keep their Java default of
	 * false unless other code sets them.
	 */
	public static boolean testMode;
	public static boolean liveMode;
	// 로그 활성화
	public static boolean logEnabled;
	public static boolean debugLogging;
	// 서버 URL
	public static String serverUrl = "https://server.example:443/bizmob.iocare/";
	
	public static String countryCode;
	public static boolean contentLayoutCreated;

	// 단말기 언어
	public static String languageCode;
	// 단말기 국가
	public static String countryIso;
	
	/* ****** *
	 * 세션 변수 *
	 * ****** */
	// 태그 기술 방식
	private String technology;
	// 태그 칩 제조사
	private String manufacturer;
	// 태그 제품명
	private String productName;
	// 푸시 토큰
	private String pushToken;
	// 회사 코드
	private String companyCode;
	// 지점 코드
	private String branchCode;
	// 조직 코드
	private String orgCode;
	// 세션 키
	private String sessionKey;
	// 2바이트 블록 주소 사용 여부
	private boolean twoByteAddressing;
	// 다중 블록 읽기 지원 여부
	private boolean multipleReadSupported;
	// 디버그 모드
	private boolean debugMode;
	/* ****** *
	 * 로컬 변수 *
	 * ****** */
	// 데이터 폴더 경로
	private String dataDir = "";
	private String providerAuthority = "";

    /**
     * NFC 태그
     */
    private Tag nfcTag;

    /**
     * @return nfcTag
     */
    public Tag getNfcTag() {
        return nfcTag;
    }

    /**
     * @param nfcTag 설정할 nfcTag
     */
    public void setNfcTag(Tag nfcTag) {
        this.nfcTag = nfcTag;
    }

    /**
     * NFC 태그 아이디
     */
    private String nfcTagId;

    /**
     * @param nfcTagId 설정할 nfcTagId
     */
    public void setNfcTagId(String nfcTagId) {
        this.nfcTagId = nfcTagId;
    }

	/**
	 * @return technology
	 */
	public String getTechnology() {
		return technology;
	}

	/**
	 * @param technology 설정할 technology
	 */
	public void setTechnology(String technology) {
		this.technology = technology;
	}

    /**
	 * @return manufacturer
	 */
	public String getManufacturer() {
		return manufacturer;
	}

	/**
	 * @param manufacturer 설정할 manufacturer
	 */
	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	/**
	 * @param productName 설정할 productName
	 */
	public void setProductName(String productName) {
		this.productName = productName;
	}

	/**
	 * @param pushToken 설정할 pushToken
	 */
	public void setPushToken(String pushToken) {
		this.pushToken = pushToken;
	}

	/**
	 * @param companyCode 설정할 companyCode
	 */
	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}

	/**
	 * @return branchCode
	 */
	public String getBranchCode() {
		return branchCode;
	}

	/**
	 * @param branchCode 설정할 branchCode
	 */
	public void setBranchCode(String branchCode) {
		this.branchCode = branchCode;
	}

	/**
	 * @param orgCode 설정할 orgCode
	 */
	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	/**
	 * @param sessionKey 설정할 sessionKey
	 */
	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	/**
	 * @return twoByteAddressing
	 */
	public boolean isTwoByteAddressing() {
		return twoByteAddressing;
	}

	/**
	 * @param twoByteAddressing 설정할 twoByteAddressing
	 */
	public void setTwoByteAddressing(boolean twoByteAddressing) {
		this.twoByteAddressing = twoByteAddressing;
	}

	/**
	 * @return multipleReadSupported
	 */
	public boolean isMultipleReadSupported() {
		return multipleReadSupported;
	}

	/**
	 * @param multipleReadSupported 설정할 multipleReadSupported
	 */
	public void setMultipleReadSupported(boolean multipleReadSupported) {
		this.multipleReadSupported = multipleReadSupported;
	}

	/**
	 * @param debugMode 설정할 debugMode
	 */
	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	/**
	 * 기본 설정을 한다.
	 */
	@Override
    public void onCreate() {
		/* ********** *
		 * 기본 설정 *
		 * ********** */
        sessionTimeout = 301_702_021_522L;
        initialized = false;
        hashDeviceId = true;
        prefixDeviceId = true;
        /* ******** *
		 * 기본 정보 *
		 * ******** */
		dataDir = getApplicationInfo().dataDir + "/";
		providerAuthority = getPackageName() + ".provider";
		// This resets to false on every start. Nothing in this method sets it back to true.
		debugLogging = false;
		ModeSetting.mode = 0;
		ModeSetting.setMode(0);
			/* 플레버별 분기 */
			// 설정한 플레버 명칭 분리
			String[] packageNames = getPackageName().split("\\.");
			// 플레버명칭
			String flavor = packageNames[packageNames.length-1];
			// 테스트 버전
		    if(flavor.equals("dev")){
		    	// Only dev clears EnvConfig.releaseMode. The other flavors leave it as it was.
		    	EnvConfig.releaseMode = false;
		    	buildType = "dev";
		    	testMode = false;
		    	// 개발 모니터링 비활성화
		    	liveMode = false;
		    	// 로그 활성화
		    	logEnabled = true;
		    }else if(flavor.equals("fop")){
		    	buildType = "fop";
		    }else if(flavor.equals("ustest")){
		    	buildType = "ustest";
		    }else if(flavor.equals("pre")){
		    	buildType = "pre";
		    	} else{
		    	buildType = "release";
		    	// 정상운영버전
		    	// 테스트 모드 비활성화
		    	testMode = false;
		    	// 개발모니터링 활성화
		    	liveMode = true;
		    	// 로그 활성화
		    	logEnabled = true;
		    }
		logLevel = 250;
		// 스플래쉬 화면
		splashClass = SlideFragmentActivity.class;
		// 메인 화면
		mainClass = MainView.class;
		// 로그인 화면
		loginClass = DummyActivity.class;
		// 에러 화면
		errorClass = ErrorView.class;
		/* *********************** *
		 * 로컬 파일 제공자 클래스 *
		 * *********************** */
		BMCLocalFileProvider.setRootPath(dataDir);
		BMCLocalFileProvider.setLoadKey(providerAuthority);
		/* ******************** *
		 * 이미지/파일 유틸 클래스 *
		 * ******************** */
		ImageUtil.dataDir = dataDir;
		// 크래시 로그 디렉토리
		crashLogDir = getFilesDir() + "/crash_logs/";
		/* *************************************** *
		 * 반드시 호출되어야 할 메소드를 super 한다. *
		 * *************************************** */
		// 비정상 종료 핸들러 설정
		CrashHandler.projectCode = "BASE35";
		CrashHandler.companyCode = "VENDORCO";
		CrashHandler.install(this);
		// 호출
		super.onCreate();
		/* ***** *
		 * 기타 설정 *
		 * ***** */

        ImageHelper.applyStoredSetting(Integer.parseInt(BMCManager.getInstance().getDataStore().getResourceType()));

        // 로그 레벨 설정
		AppLogger.initLevel();
		// 다운로드 로컬 저장 경로 설정
		AbstractDownloadService.setDownloadPath(dataDir + AppConfig.downloadDir);
		// 다운로드 폴더가 있으면 삭제
		String dir = dataDir + AppConfig.downloadDir;
		// The download folder is wiped on every app start, so nothing downloaded in an earlier run
		// survives.
		File f = new File(dir);
		if(f.exists()){
			FileUtil.deleteRecursively(f);
			AppLogger.debug("Init", "delete : " + dataDir + AppConfig.downloadDir);
		}
		/* **************** *
		 * 세션 및 기타 설정 *
		 * **************** */

		// 디바이스로 부터 받아온 언어 설정
        Locale local = getResources().getConfiguration().locale;
        String country_lang = local.getLanguage();
        String country_iso = local.getCountry();
        AppLogger.debug("현재 단말기 언어 세팅값", country_lang);
        languageCode = country_lang;
		countryIso = country_iso;
        AppLogger.debug("현재 단말기 국가 세팅값", country_iso);
        // This builds language_country, e.g. "ko" + "_" + "KR" gives "ko_KR". A device with no
        // country gives "ko_".
        String locale = country_lang + "_" + country_iso;
        Init.countryCode = country_iso;
        SharedPreferences sp = getSharedPreferences("localePref", MODE_PRIVATE);
        // 저장된 로케일이 있고 두 글자가 아닌 경우
        if( sp.getString("locale","") != "" && sp.getString("locale","").length() != 2 ) {
            if(locale!=sp.getString("locale", "") &&
                    sp.getBoolean("setContentLang", false)==false)
            {
                // locale 저장
                SharedPreferences pref = getSharedPreferences("localePref", MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.putString("locale", locale);
                // commit() writes synchronously and blocks the main thread until the preference is
                // on disk.
                edit.commit();
                AppConfig.locale = locale;

            } else {
                String localeNoCountry = sp.getString("locale","");
                localeNoCountry = localeNoCountry.substring(0, localeNoCountry.length());
                // "ko_KR" becomes Locale("ko","KR"); "ko_" (a device with no country) keeps its
                // empty country and becomes Locale("ko","").
                String[] localearr = localeNoCountry.split("_", -1);
                String storedLanguage = localearr[0];
                String storedCountry = localearr[1];
                Locale loc = new Locale(storedLanguage, storedCountry);
                // Both the JVM default and the base context's resources are switched, so later
                // string and resource lookups use the stored locale instead of the device one.
                Locale.setDefault(loc);
                Configuration config = new Configuration();
                config.locale = loc;
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());

                // locale 저장
                SharedPreferences pref = getSharedPreferences("localePref", MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.putString("locale", localeNoCountry);
                edit.commit();
                AppConfig.locale = localeNoCountry;
            }
        }else{
            // 디바이스로 부터 받아온 언어 설정
            Locale loc = getResources().getConfiguration().locale;
            String language = loc.getLanguage();
            String country = loc.getCountry();
            String language_country = language+"_"+country;
            AppLogger.debug("language_country", language+"_"+country);
            // locale 저장
            SharedPreferences pref = getSharedPreferences("localePref", MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("locale", language_country);
            edit.commit();
            AppConfig.locale = language_country;
        }

	}

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install needs the base context attached, so it must follow
        // super.attachBaseContext.
        android.support.multidex.MultiDex.install(this);
    }
}
