package com.galvetia.bizmob.core.util.style;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;

public class UiDefaults {   
    
    public static JSONObject fixLayers = null;
    public static String backgroundPath = "";
    public static int titleBarTextColor = Color.rgb( 0xff, 0xff, 0xff );
    public static int titleBarBackgroundColor = Color.rgb( 0xff, 0xff, 0xff );
        
    public static boolean isFullScreen = false;
    public static boolean useEncryptedComm = false;
    public static boolean showTitleBar = false;
    public static boolean showBackButton = false;
    public static boolean showMenuButton = false;
    public static boolean useOldSetAppLayout = false;
    public static boolean isLandscape = false;
    
    public static String titleText = "";
    public static String subtitleText = "";
    public static int maxHistoryCount = 100;
    
    public static String loginUrl = "";
    public static JSONArray mainUrls = null;
    public static boolean titleBarVisible = false;
    
    public static String titleBarImage = "";
    public static String backButtonImage = "";
    public static int barHeight = 44;
    public static int titleTextSize = 22;
    public static boolean toolbarVisible = false;
    public static String toolbarImage = "";
    
    public static JSONArray allowedDomains = null;
    public static int selectedIndex = -1;
    public static int gravity = 0;
    public static int toolbarHeight = 44;
    public static Boolean useBackButton = false;
    
    public static Boolean titleBarAutoHidden = false;
    
    public static String errorText = "";
    public static String statusText = "";    
    public static String footerText = "";
    public static String placeholderText = "";
    public static String helpText = "";
    public static boolean isVisible = false;   
    
    public static int invalidColor = (int)Long.parseLong("80000000", 16 );
    
    // animation
    public static Boolean toolbarAutoHidden = false;
}
