package com.lorrelin.arcore.augmentedimage.augmentedimage;

import android.content.Context;

import com.google.ar.core.Anchor;
import com.google.ar.core.AugmentedImage;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.ViewRenderable;
import com.google.ar.sceneform.ux.ArFragment;

/**
 * Node fixed to the centre of a recognised picture. Its one child lies flat on the picture and
 * shows the content; as the right size of the content depends on the picture's size, the screen
 * builds it when asked through SizeListener.
 */
public class AugmentedImageNode extends AnchorNode {

    public interface SizeListener {
        void onSizeObtain(Node node);
    }

    private Node contentNode;

    public AugmentedImageNode(Context context, ArFragment arFragment) {
        super();
    }

    /**
     * Moves the node onto the picture (dropping the anchor of a picture it showed before), lays
     * the content node flat on it, shows the given renderable there when there is one, and asks
     * the listener to build the content for this picture's size.
     */
    public void setImage(AugmentedImage image, ViewRenderable renderable, SizeListener sizeListener) {
        Anchor oldAnchor = getAnchor();
        setAnchor(image.createAnchor(image.getCenterPose()));
        if (oldAnchor != null) {
            oldAnchor.detach();
        }

        if (contentNode == null) {
            contentNode = new Node();
            contentNode.setParent(this);
            // A view renderable stands upright; turning it back a quarter turn lays it on the image.
            contentNode.setLocalRotation(Quaternion.axisAngle(new Vector3(1f, 0f, 0f), -90f));
        }
        if (renderable != null) {
            contentNode.setRenderable(renderable);
        }
        if (sizeListener != null) {
            sizeListener.onSizeObtain(contentNode);
        }
    }
}
