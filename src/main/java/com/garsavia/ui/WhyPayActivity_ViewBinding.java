/*
 * Fills WhyPayActivity's note text and both button fields from the given root view by id, and
 * clears them on unbind. A second unbind throws, because the target is already null by then.
 */
package com.garsavia.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garsavia.R;

public class WhyPayActivity_ViewBinding implements Unbinder
{
    public WhyPayActivity target;

    public WhyPayActivity_ViewBinding(WhyPayActivity target, View source)
    {
        this.target = target;

        // Every view is required; a missing id or a wrong type fails here, with the field name in
        // the message.
        target.mTextViewServiioPro = Utils.findRequiredViewAsType(source, R.id.textViewServiioPro, "field 'mTextViewServiioPro'", TextView.class);
        target.mButtonPositive = Utils.findRequiredViewAsType(source, R.id.buttonPositive, "field 'mButtonPositive'", Button.class);
        target.mButtonNegative = Utils.findRequiredViewAsType(source, R.id.buttonNegitive, "field 'mButtonNegative'", Button.class);
    }

    @Override
    public void unbind()
    {
        WhyPayActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulling the target before clearing the fields makes any repeated unbind throw.
        this.target = null;

        target.mTextViewServiioPro = null;
        target.mButtonPositive = null;
        target.mButtonNegative = null;
    }
}
