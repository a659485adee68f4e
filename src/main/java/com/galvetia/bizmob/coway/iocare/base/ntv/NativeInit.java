package com.galvetia.bizmob.coway.iocare.base.ntv;

import android.content.Context;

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
import com.galvetia.bizmob.core.view.crash.CrashHandler;
import com.galvetia.bizmob.view.DummyActivity;
import com.galvetia.bizmob.view.ErrorView;
import com.galvetia.bizmob.view.nativeview.NativeMainView;

import java.io.File;

/**
 * 앱 실행 초기화
 */
public class NativeInit extends BMCInit {

	// 데이터 폴더 경로
	private String dataDir = "";
	private String providerAuthority = "";

	/**
	 * 기본 설정을 한다.
	 */
	@Override
	public void onCreate() {
		/* ********** *
		 * 기본 설정 *
		 * ********** */
		sessionTimeout = 301701041551L;
		initialized = false;
		hashDeviceId = true;
		prefixDeviceId = true;
		/* ******** *
		 * 기본 정보 *
		 * ******** */
		// 설정한 플레버 명칭 분리
		String[] packageNames = getPackageName().split("\\.");
		// 플레버명칭
		String flavor = packageNames[packageNames.length-1];
		// 테스트 버전
		if(flavor.equals("dev")){
			EnvConfig.releaseMode = false;
			buildType = "dev";
		}else{
			buildType = "release";
			// 정상운영버전
		}
		logLevel = 250;
		// 스플래쉬 화면
		splashClass = NativeSlideFragmentActivity.class;
		// 메인 화면
		mainClass = NativeMainView.class;
		// 로그인 화면
		loginClass = DummyActivity.class;
		// 에러 화면
		errorClass = ErrorView.class;
		// The trailing "/" lets dataDir + AppConfig.downloadDir and the provider root form child
		// paths.
		dataDir = "/data/data/" + getPackageName() + "/";
		providerAuthority = getPackageName() + ".provider";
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
		CrashHandler.projectCode = "CLIENTCO";
		CrashHandler.companyCode = "IOCARE";
		// projectCode and companyCode are set before install(this), so the handler sees them when
		// it is installed.
		CrashHandler.install(this);
		// 호출
		super.onCreate();
		/* ***** *
		 * 기타 설정 *
		 * ***** */

        ImageHelper.applyStoredSetting( Integer.parseInt( BMCManager.getInstance().getDataStore().getResourceType() ) );

		/* ****************** *
		 * 다운로드 및 다국어 설정 *
		 * ****************** */

		// 로그 레벨 설정
		AppLogger.initLevel();
		// 다운로드 로컬 저장 경로 설정
		AbstractDownloadService.setDownloadPath(dataDir + AppConfig.downloadDir);
		// 다운로드 폴더가 있으면 삭제
		String dir = dataDir + AppConfig.downloadDir;
		// The download folder is deleted on every start, so nothing downloaded earlier is kept.
		File f = new File(dir);
		if(f.exists()){
			FileUtil.deleteRecursively(f);
			AppLogger.debug("Init", "delete : " + dataDir + AppConfig.downloadDir);
		}

		// 기본 로케일 설정
		setLocale("ko_KR");

	}

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install requires the base context, so it has to come after
        // super.attachBaseContext.
        android.support.multidex.MultiDex.install(this);
    }

}
