/*
 * Holds process-wide UI and feature settings as mutable static fields with built-in defaults.
 * Other code reads and overwrites them directly, so a change is seen everywhere at once, and no
 * synchronization is done. The JSON fields start as null until assigned.
 */
package com.galvetia.bizmob.core.util.style;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;

public class UiDefaults {   
    
    public static JSONObject fixLayers = null;
    public static String progressImagePath = "";
    /**
     * Color.rgb packs the channels with full alpha, so both title bar colours start as opaque
     * white.
     */
    public static int titleBarTextColor = Color.rgb( 0xff, 0xff, 0xff );
    public static int titleBarBackgroundColor = Color.rgb( 0xff, 0xff, 0xff );
        
    public static boolean checkRooted = false;
    public static boolean useEncryptedComm = false;
    public static boolean checkContentsIntegrity = false;
    public static boolean useNotice = false;
    public static boolean useNetworkStatusChecker = false;
    public static boolean useOldSetAppLayout = false;
    public static boolean checkAppHashKey = false;
    
    public static String pushUrl = "";
    public static String pushProductId = "";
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
    /**
     * -1 has all 32 bits set, the same packed value as the white colours above; 0 below has every
     * bit clear.
     */
    public static int webViewBackgroundColor = -1;
    public static int sideViewBackgroundColor = 0;
    public static int toolbarHeight = 44;
    /**
     * This and the other Boolean fields are boxed, so they can be set to null, and unboxing a null
     * into a boolean throws NullPointerException.
     */
    public static Boolean useBackButton = false;
    
    public static Boolean titleBarAutoHidden = false;
    
    public static String sideViewMode = "";
    public static String leftSideViewUrl = "";    
    public static String leftSideViewSize = "";
    public static String rightSideViewUrl = "";
    public static String rightSideViewSize = "";
    public static boolean sideViewBackgroundVisible = false;   
    
    /**
     * The hex text is larger than Integer.MAX_VALUE, so Integer.parseInt would throw; it is parsed
     * as a long and narrowed to int, which keeps the low 32 bits and gives a negative int.
     */
    public static int dialogOutsideColor = (int)Long.parseLong("80000000", 16 );
    
    // animation
    public static Boolean toolbarAutoHidden = false;
}
