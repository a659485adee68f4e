/*
 * Adds left and right slide-out drawers, each holding its own BmcWebView, to a
 * BMCFragmentActivity, plus back handling over the BMCInit.fragments page stack. onResume looks up
 * the drawer layout and the two drawer containers once. setupSlideView then sizes a drawer as a
 * share of screen width, creates its web view on first use, loads its page and installs a listener
 * that moves the content and sends onOpen and onClose events. openSlideView and closeSlideView
 * store the parameters those events carry, and at most one drawer may be opened at a time; a
 * request for the other side sends an "error" callback through BMCManager. sendCallback routes a
 * script callback to the left drawer, the right drawer or the top page, and onBackPressed pops the
 * top page or exits on the last one.
 */
package com.galvetia.bizmob.core.view.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.util.AppUtils;
import com.galvetia.bizmob.core.util.image.ImageHelper;
import com.galvetia.bizmob.core.util.image.ResourceUtil;
import com.galvetia.bizmob.core.util.style.UiDefaults;
import com.galvetia.bizmob.core.view.custom.DrawerLayout;
import com.galvetia.bizmob.core.view.web.BmcWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class BMCSlideFragmentActivity extends BMCFragmentActivity {

    public DrawerLayout drawerLayout;
    public RelativeLayout leftView, rightView;
    public BmcWebView leftWebView, rightWebView;
    /**
     * Set once setupSlideView has loaded a page into that drawer; gates opening, callback delivery
     * and resizing on configuration change.
     */
    private boolean leftLoaded = false;
    private boolean rightLoaded = false;
    /**
     * Whole-number width percentages kept so onConfigurationChanged can recompute widths from the
     * new screen size.
     */
    private int leftWidthPercent;
    private int rightWidthPercent;
    public boolean leftOpened = false;
    public boolean rightOpened = false;
    /**
     * Message for the next onOpen or onClose script of that drawer; set by openSlideView or
     * closeSlideView and reset to an empty object after each event, so an event with nothing
     * stored sends {}.
     */
    public JSONObject leftParams = new JSONObject();
    public JSONObject rightParams = new JSONObject();
    
    /**
     * "push" moves the content along with a drawer as it slides; any other value leaves the
     * content still.
     */
    public String animationType = "push";
    /**
     * When true, a drawer is unlocked while it is open and locked closed again when it closes.
     */
    public boolean enableSwipe = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Lookup runs only on the first resume; view ids are found by resource name, and both
        // drawers start locked closed.
        if(drawerLayout == null) {
            drawerLayout = (DrawerLayout)findViewById(ResourceUtil.getViewId(BMCSlideFragmentActivity.this, "dl_activity_main"));
            leftView = (RelativeLayout)findViewById(ResourceUtil.getViewId(BMCSlideFragmentActivity.this, "dl_left_view"));
            rightView = (RelativeLayout)findViewById(ResourceUtil.getViewId(BMCSlideFragmentActivity.this, "dl_right_view"));
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Reads target_view (default "left"), width_percent (default "80%"), target_page, enable_swipe
     * and animation_type. Returns 0 after setting up the left or right drawer and -1 for any other
     * target, in which case no drawer changes even though the swipe and animation settings may
     * already be updated.
     */
    public int setupSlideView(JSONObject jsonParam) {
        
        int result = 0;
        String targetView = "left";
        String widthPercent = "80%";
        String targetPage = "";
        
        // Input data.
		try {
			if(jsonParam.has("target_view")) {
				targetView = jsonParam.getString("target_view");
			}
			if(jsonParam.has("width_percent")) {
				widthPercent = jsonParam.getString("width_percent");
			}
			if(jsonParam.has("target_page")) {
				targetPage = jsonParam.getString("target_page");
			}

			if(jsonParam.has("enable_swipe")) {
				enableSwipe = jsonParam.optBoolean("enable_swipe", enableSwipe);
			}
			
			if(jsonParam.has("animation_type")) {
				animationType = jsonParam.getString("animation_type");
			}
			
			// Only the "%" sign is stripped, so "75%" becomes "75".
			if(widthPercent.contains("%")) {
				widthPercent = widthPercent.replace("%", "");				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
		// A value that is not a whole number after stripping, such as "75.5" or an empty string,
		// makes parseInt throw; this is outside the try block, so the exception reaches the
		// caller.
		int percentInt = Integer.parseInt(widthPercent);
		
        // calculate view width
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        float percent = percentInt / 100.0f;
        // Example: a 1080-pixel-wide display with 80 gives 0.8 and a width of 864; the cast drops
        // any fraction.
        int width = (int)(size.x * percent);
        
        // save percent for orientation change		
		if(targetView.equals("left")) {
			leftWidthPercent = percentInt;
		} else {
			rightWidthPercent = percentInt;
		}

		// The scrim color behind an open drawer comes from UiDefaults, or is transparent when that
		// background is turned off.
		if(UiDefaults.sideViewBackgroundVisible) {
			 drawerLayout.setScrimColor(UiDefaults.sideViewBackgroundColor);
		} else{
			drawerLayout.setScrimColor(Color.TRANSPARENT);
		}
	
		if(drawerLayout != null) {
			// Each setup call replaces the listener; the one listener serves both drawers and
			// tells them apart by view id.
			drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
				// Drawer slide: pushes the content along with the drawer.
				@Override public void onDrawerSlide(View drawerView, float slideOffset) {
					String drawerViewName = "left";
					// Any drawer whose id is not rightView's is handled as the left one.
					if(rightView != null && drawerView.getId() == rightView.getId()) {
						drawerViewName = "right";
					}
					
					if(animationType.equals("push")) {
						View frameLayout = findViewById(ResourceUtil.getViewId(BMCSlideFragmentActivity.this, "content_wrapper"));

						if(drawerViewName.equals("left")) {
							// slideOffset runs from 0 when closed to 1 when fully open; with an
							// 864-pixel drawer half open the content moves 432 pixels right, or
							// 432 left for the right drawer.
							frameLayout.setTranslationX(slideOffset * drawerView.getWidth());
						} else if(drawerViewName.equals("right")) {
							frameLayout.setTranslationX(-slideOffset * drawerView.getWidth());
						}
						drawerLayout.requestLayout();
					}
				}

				// Drawer opened.
				@Override public void onDrawerOpened(View drawerView) {
					if(leftView != null && drawerView.getId() == leftView.getId()) {
						if(enableSwipe == true) {
							drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, leftView);
						}
						
						// The stored parameters go out as the event message and are then reset, so
						// the next event of this drawer sends {} unless new parameters are set
						// first; focus then moves into the drawer page.
						AppUtils.evaluateScript(leftWebView, "javascript:bizMOBCore.EventManager.responser({eventname:'onOpen'}, {message:"
							+ leftParams
							+ "});");
						leftWebView.requestFocus();
						
						leftParams = new JSONObject();
						leftOpened = true;
					}
					if(rightView != null && drawerView.getId() == rightView.getId()) {
						if(enableSwipe == true) {
							drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, rightView);
						}
						
						AppUtils.evaluateScript(rightWebView, "javascript:bizMOBCore.EventManager.responser({eventname:'onOpen'}, {message:"
							+ rightParams
							+ "});");
						rightWebView.requestFocus();
						
						rightParams = new JSONObject();
						rightOpened = true;
					}
				}
	
				// Drawer closed.
				@Override public void onDrawerClosed(View drawerView) {
					if(leftView != null && drawerView.getId() == leftView.getId()) {
						if(enableSwipe == true) { 
							drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, leftView);
						}
						
						// Sends whatever closeSlideView stored; a close by swipe sends the empty
						// object left behind after onOpen.
						AppUtils.evaluateScript(leftWebView, "javascript:bizMOBCore.EventManager.responser({eventname:'onClose'}, {message:"
							+ leftParams
							+ "});");
												
						leftParams = new JSONObject();
						leftOpened = false;
					}					
					if(rightView != null && drawerView.getId() == rightView.getId()) {
						if(enableSwipe == true) {
							drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightView);
						}
						
						AppUtils.evaluateScript(rightWebView, "javascript:bizMOBCore.EventManager.responser({eventname:'onClose'}, {message:"
							+ rightParams
							+ "});");
												
						rightParams = new JSONObject();
						rightOpened = false;
					}
				}
	
				// Drawer state changed.
				@Override
				public void onDrawerStateChanged(int newState) {
					
				}
			});
		}
        
		if(targetView.equals("left")) {
			ViewGroup.LayoutParams lp = leftView.getLayoutParams();
			lp.width = width;		
			leftView.setLayoutParams(lp);
	
			// The web view is created and added only once; later setup calls resize the drawer and
			// load the new page into the same view.
			if(leftWebView == null) {
				leftWebView = new BmcWebView(BMCSlideFragmentActivity.this);
				leftWebView.isOverlay = true;
				leftWebView.setBackgroundColor(Color.WHITE);
				leftWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				leftView.addView(leftWebView);
			}	
			String url = ImageHelper.resolveUrl(targetPage);
			leftWebView.loadUrl(url);
			
			leftLoaded = true;
			
		} else if(targetView.equals("right")) {
			ViewGroup.LayoutParams lp = rightView.getLayoutParams();
			lp.width = width;		
			rightView.setLayoutParams(lp);
	
			if(rightWebView == null) {
				rightWebView = new BmcWebView(BMCSlideFragmentActivity.this);
				rightWebView.isOverlay = true;
				rightWebView.setBackgroundColor(Color.WHITE);
				rightWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				rightView.addView(rightWebView);
			}	
			
			String url = ImageHelper.resolveUrl(targetPage);
			rightWebView.loadUrl(url);
			rightLoaded = true;
			
		} else {
			result = -1;
		}
        
        return result;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Widths follow the new screen size from the stored percentages: rotating to 1920 pixels
        // wide with 80 gives a drawer of 1536.
        if(rightLoaded == true || leftLoaded == true) {
        
	        // calculate view width
	        Display display = getWindowManager().getDefaultDisplay();
	        Point size = new Point();
	        display.getSize(size);
	    	
	    	if(rightLoaded == true && rightView != null) {
	            int width = (int)(size.x * (rightWidthPercent / 100.0f));
	            ViewGroup.LayoutParams lp = rightView.getLayoutParams();
	            lp.width = width;
	            rightView.setLayoutParams(lp);
	    	}
	    	
	    	if(leftLoaded == true && leftView != null) {
	            int width = (int)(size.x * (leftWidthPercent / 100.0f));
	            ViewGroup.LayoutParams lp = leftView.getLayoutParams();
	            lp.width = width;
	            leftView.setLayoutParams(lp);
	    	}
        }
        
    }
    
    /**
     * setSpeed is applied before any check. Nothing opens and no error is sent when the named
     * drawer has no page loaded or the name is neither "left" nor "right".
     */
    public void openSlideView(String drawerViewName, JSONObject jsonParam, int openState) {
        drawerLayout.setSpeed(drawerViewName, openState);

        if(drawerViewName.equals("left") && leftLoaded == true) {
            if(drawerLayout.isDrawerOpen(leftView) == false) {
            	// Only one drawer may be open; asking for left while right is open sends an error
            	// callback and leaves both as they are.
            	if(rightView != null && drawerLayout.isDrawerOpen(rightView) == true) {
            		//Cannot open <left> drawer while <right> drawer is visible.
                    JSONObject jsonObj = new JSONObject();
    	 			try {
						jsonObj.put("service_name", "");
						jsonObj.put("param", "");
						jsonObj.put("error_message", "right view is showing");
					} catch (JSONException e) {
						e.printStackTrace();
					}
    	 			BMCManager.getInstance().sendCallback("error", "", jsonObj);
                    
            	} else {
            		// Parameters are stored only when the drawer actually opens; onDrawerOpened
            		// sends them as the onOpen message.
            		leftParams = jsonParam;
            		drawerLayout.openDrawer(leftView);
            	}
            } else {
            	// Asking for an already open left drawer does nothing, unless the right drawer is
            	// also open, which again gets the error.
            	if(rightView != null && rightLoaded == true && drawerLayout.isDrawerOpen(rightView) == true) {
            		//Cannot open <left> drawer while <right> drawer is visible.
                    JSONObject jsonObj = new JSONObject();
    	 			try {
						jsonObj.put("service_name", "");
						jsonObj.put("param", "");
						jsonObj.put("error_message", "right view is showing");
					} catch (JSONException e) {
						e.printStackTrace();
					}
    	 			BMCManager.getInstance().sendCallback("error", "", jsonObj);
            	}
            }
            
        } else if(drawerViewName.equals("right") && rightLoaded == true) {
            // Mirror of the left case; with rightLoaded true, rightView is used here without a
            // null check.
            if(drawerLayout.isDrawerOpen(rightView) == false) {
            	if(leftView != null && drawerLayout.isDrawerOpen(leftView) == true) {
            		//Cannot open <right> drawer while <left> drawer is visible.
                    JSONObject jsonObj = new JSONObject();
    	 			try {
						jsonObj.put("service_name", "");
						jsonObj.put("param", "");
						jsonObj.put("error_message", "left view is showing");
					} catch (JSONException e) {
						e.printStackTrace();
					}
    	 			BMCManager.getInstance().sendCallback("error", "", jsonObj);
                    
            	} else {
            		rightParams = jsonParam;
                    drawerLayout.openDrawer(rightView);
            	}
            	
            } else {
            	if(leftView != null && leftLoaded == true && drawerLayout.isDrawerOpen(leftView) == true) {
            		//Cannot open <right> drawer while <left> drawer is visible.
                    JSONObject jsonObj = new JSONObject();
    	 			try {
						jsonObj.put("service_name", "");
						jsonObj.put("param", "");
						jsonObj.put("error_message", "left view is showing");
					} catch (JSONException e) {
						e.printStackTrace();
					}
	 				BMCManager.getInstance().sendCallback("error", "", jsonObj);
            	}
            }
        }
    }

    /**
     * Returns without touching the keyboard when the named drawer is not open; a name other than
     * "left" or "right" closes nothing but still hides the keyboard. The stored parameters become
     * the onClose message.
     */
    public void closeSlideView(String drawerViewName, JSONObject jsonParam) {

        if(drawerViewName.equals("left")) {
            if(leftView != null && drawerLayout.isDrawerOpen(leftView) == true) {
        		leftParams = jsonParam;
                drawerLayout.closeDrawer(leftView);
            } else {
                return;
            }
        } else if(drawerViewName.equals("right")) {
            if(rightView != null && drawerLayout.isDrawerOpen(rightView) == true) {
            	rightParams = jsonParam;
                drawerLayout.closeDrawer(rightView);
            } else {
                return;
            }
        }
        
        // Hide keyboard.
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard for the window so it does not stay up over the content after the
        // drawer closes.
        inputMethodManager.hideSoftInputFromWindow(drawerLayout.getWindowToken(), 0);
    }

    public void sendCallback(String envelope, String callbackId, JSONObject json) {
        // Example: callbackId "cb1" with json {"a":1} gives
        // javascript:bizMOBCore.CallbackManager.responser({callback:'cb1'}, {message:{"a":1}},
        // {});
        String command = "javascript:bizMOBCore.CallbackManager.responser({callback:'"
                + callbackId
                + "'}, {message:"
                + json.toString()
                + "}, {});";

        // "left" and "right" are delivered only when that drawer has a loaded page; any envelope
        // other than these and "center" is ignored.
        if(envelope.equals("left")) {
            if(leftLoaded == true && leftWebView != null) {
                AppUtils.evaluateScript(leftWebView, command);
            }
            
        } else if(envelope.equals("right")) {
            if(rightLoaded == true && rightWebView != null) {
                AppUtils.evaluateScript(rightWebView, command);
            }
            
        } else if(envelope.equals("center")) {
        	// The top entry of BMCInit.fragments must be a WebFragment here, or the cast throws.
        	BMCFragment topFragment = BMCInit.fragments.get(BMCInit.fragments.size() - 1);
        	((WebFragment)topFragment).sendCallback(callbackId, json.toString(), "{}");
        }
    }

    @Override
    public void onBackPressed() {
    	
    	// This needs a non-empty BMCInit.fragments, or get(-1) throws. A fragment with a back
    	// handler takes the event itself and the stack stays as it is.
    	BMCFragment topFragment = BMCInit.fragments.get(BMCInit.fragments.size() - 1);
    	// The handler is the top WebFragment's onEvent, called with an empty callback id and an
    	// empty message.
    	if(topFragment.hasBackHandler == true) {
    		((WebFragment)topFragment).onEvent("", new JSONObject());
    	} else {
	        // Popping: remove the top fragment, show the one below and point the manager at it
	        // before the list is trimmed, which is why size()-2 names the new top here.
	        if(BMCInit.fragments.size() > 1) {
	        	FragmentManager manager = getSupportFragmentManager();
	        	FragmentTransaction transaction = manager.beginTransaction();
	        	transaction.remove(BMCInit.fragments.get(BMCInit.fragments.size() - 1));
	        	transaction.show(BMCInit.fragments.get(BMCInit.fragments.size() - 2));
	        	transaction.commit();
	        	
		        BMCManager.getInstance().setFragment(BMCInit.fragments.get(BMCInit.fragments.size() - 2));
		        BMCManager.getInstance().setWebView(BMCInit.fragments.get(BMCInit.fragments.size() - 2).webView);
				
				// After this removal size()-1 names the fragment just shown. onBackPressed runs on
				// the UI thread, so runOnUiThread runs the task at once and the onResume event is
				// sent before setOrientation below.
				BMCInit.fragments.remove(BMCInit.fragments.size() - 1);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
				   		BMCInit.fragments.get(BMCInit.fragments.size() - 1).onHiddenChanged(false);
					}
		        });
				
	        	  
		    	// Applies the new top page's orientation and registers it with the manager again.
		    	BMCInit.fragments.get(BMCInit.fragments.size() - 1).setOrientation();
	        } else {
	        	// Only one page is left, so the app exits instead of popping.
	        	exitApp();
	        	BMCInit.fragments.remove(BMCInit.fragments.size() - 1);
	        }

    	}
    }
    
}
