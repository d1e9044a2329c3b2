/*
 * Fills the MiniPlayer's view fields by looking up each required id in the inflated layout, and
 * clears them on unbind. The binder keeps a reference to the fragment until unbind, which may run
 * once only. A second call throws, because the target reference is already null by then.
 */
package com.garsavia.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garsavia.R;

public class MiniPlayer_ViewBinding implements Unbinder
{
    public MiniPlayer target;

    public MiniPlayer_ViewBinding(MiniPlayer target, View source)
    {
        this.target = target;

        // Each lookup fails if the id is missing or the view has another type; the quoted field
        // name is used in that error.
        target.mImageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'mImageView'", ImageView.class);
        target.mTextViewTitle = Utils.findRequiredViewAsType(source, R.id.textViewTitle, "field 'mTextViewTitle'", TextView.class);
        target.mTextViewSubtitle = Utils.findRequiredViewAsType(source, R.id.textViewSubtitle, "field 'mTextViewSubtitle'", TextView.class);
        target.mImageButtonPlayPause = Utils.findRequiredViewAsType(source, R.id.buttonPlayPause, "field 'mImageButtonPlayPause'", ImageButton.class);
        target.mProgressBarLoading = Utils.findRequiredViewAsType(source, R.id.progressBarLoading, "field 'mProgressBarLoading'", ProgressBar.class);
    }

    @Override
    public void unbind()
    {
        MiniPlayer target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulling the target before clearing the fields makes any repeated unbind throw.
        this.target = null;

        // Dropping the view references lets the old view tree be collected while the fragment
        // instance lives on.
        target.mImageView = null;
        target.mTextViewTitle = null;
        target.mTextViewSubtitle = null;
        target.mImageButtonPlayPause = null;
        target.mProgressBarLoading = null;
    }
}
