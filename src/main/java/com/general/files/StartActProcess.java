/*
 * Starts an activity of the given class on the held context, with all entries of the given bundle
 * copied in as extras.
 */
package com.general.files;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class StartActProcess {

    Context mContext;

    public StartActProcess(Context mContext) {
        this.mContext = mContext;
    }

    public void startActWithData(Class<?> cls, Bundle bn) {
        Intent intent = new Intent(mContext, cls);
        intent.putExtras(bn);
        mContext.startActivity(intent);
    }
}
