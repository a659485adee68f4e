/*
 * Shows a loading dialog with no title and a transparent background, built from the loading
 * layout. The constructor stores the message, sets up the window and content view, then loads an
 * image. The constructor's message string serves as the image source for loadImage, while
 * setMessage changes the text view.
 */
package com.galvetia.bizmob.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.coway.iocare.R;
import com.galvetia.bizmob.core.util.image.ImageHelper;

public class LoadingDialog extends Dialog {  
	
    private String message = "";
    private TextView messageView = null;
    private Context context;
    
    public LoadingDialog(Context context, int theme, String message) {
        super(context, theme);
        
        this.context = context;
        this.message = message;
        
        // Must run before loadImage, because the image view only exists after the content view is
        // set.
        this.init();
        loadImage();
    }
    
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }
    
    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }
    
    public void init() {
        this.initWindow();
        this.initContentView();
    }
    
    private void initWindow() {
        // Window features must be requested before setContentView, which is why initWindow runs
        // first in init.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    
    private void initContentView() {
        super.setContentView(R.layout.loading);
        // Set during construction, so setMessage can rely on it.
        messageView = (TextView) super.findViewById(R.id.message);
    }
    
    // Loads the loading image into the dialog's image view through the bundled image library
    private void loadImage() {
        // With a null message no image is requested and the image view keeps whatever the layout
        // gives it.
        if (this.message != null) {
            String imgUrl = ImageHelper.resolveUrl(this.message);
            
            ImageView imageView = (ImageView) findViewById(R.id.loading);
            GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(imageView);
            // Glide loads the image asynchronously, tied to the given context, and fills the view
            // when it is ready.
            Glide.with(context).load(imgUrl).into(target);
        }
    }
 
}
