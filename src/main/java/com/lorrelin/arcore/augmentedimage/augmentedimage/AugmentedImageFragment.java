package com.lorrelin.arcore.augmentedimage.augmentedimage;

import android.net.Uri;

import com.lorrelin.v2.ar.ARCoreSceneFragment;

/**
 * AR view that looks for one reference picture. It is the scene fragment of the AR reader with a
 * database of a single image, which must be set before the session starts (before onResume).
 */
public class AugmentedImageFragment extends ARCoreSceneFragment {

    public void setImageFile(Uri imageFile) {
        setImageFiles(new Uri[]{imageFile});
    }
}
