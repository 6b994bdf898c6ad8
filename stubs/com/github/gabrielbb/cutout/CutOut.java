// Stand-in for the CutOut image editor library: only the reading of its result.
package com.github.gabrielbb.cutout;

import android.content.Intent;
import android.net.Uri;

public class CutOut {
    /** The result image's Uri, which the editor returns as the intent's data. */
    public static Uri getUri(Intent data) {
        return data == null ? null : data.getData();
    }
}
