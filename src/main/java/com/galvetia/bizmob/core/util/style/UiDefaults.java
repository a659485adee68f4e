package com.galvetia.bizmob.core.util.style;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;

public class UiDefaults {   
    
    public static JSONObject configJson = null;
    public static String backgroundPath = "";
    public static int backgroundColor = Color.rgb( 0xff, 0xff, 0xff );
    public static int textColor = Color.rgb( 0xff, 0xff, 0xff );
        
    public static boolean isFullScreen = false;
    public static boolean useEncryptedComm = false;
    public static boolean showTitleBar = false;
    public static boolean showBackButton = false;
    public static boolean showMenuButton = false;
    public static boolean showHomeButton = false;
    public static boolean isLandscape = false;
    
    public static String titleText = "";
    public static String subtitleText = "";
    public static int maxHistoryCount = 100;
    
    public static String loginUrl = "";
    public static JSONArray mainUrls = null;
    public static boolean isDimmed = false;
    
    public static String leftButtonLabel = "";
    public static String rightButtonLabel = "";
    public static int barHeight = 44;
    public static int iconSize = 22;
    public static boolean isHidden = false;
    public static String fontName = "";
    
    public static JSONArray allowedDomains = null;
    public static int selectedIndex = -1;
    public static int gravity = 0;
    public static int itemHeight = 44;
    public static Boolean isSwipeEnabled = false;
    
    public static Boolean isScrollEnabled = false;
    
    public static String errorText = "";
    public static String statusText = "";    
    public static String footerText = "";
    public static String placeholderText = "";
    public static String helpText = "";
    public static boolean isVisible = false;   
    
    public static int invalidColor = (int)Long.parseLong("80000000", 16 );
    
    // animation
    public static Boolean isAnimated = false;
}
