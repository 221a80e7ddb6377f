/*
 * Opens the follow-up search screen, passing the caller's bundle through unchanged as intent
 * extras.
 */
package com.elvania.crm.activity.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The "more results" screen of the IM search: the same search, started again over the first one
 * for one category only (the "mode" extra) with the "keyword" extra.
 */
public class IMSearchActivity2 extends IMSearchActivity {

    public static void create(Context ctx, Bundle extras) {
        Intent intent = new Intent(ctx, IMSearchActivity2.class);
        intent.putExtras(extras);
        // No new-task flag is set, so ctx must be an Activity context for startActivity to
        // succeed.
        ctx.startActivity(intent);
    }
}
