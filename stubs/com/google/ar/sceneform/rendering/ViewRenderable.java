package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for Sceneform's ViewRenderable (Sceneform, a renderer, is not served by any registry
 * here): an Android view to be shown in the AR scene. build() inflates the layout at once and
 * completes the future with it, or with the inflation error. The stand-in renders nothing.
 */
public class ViewRenderable {

    private final View view;
    private final DpToMetersViewSizer sizer;
    private boolean shadowCaster = true;
    private boolean shadowReceiver = true;

    private ViewRenderable(View view, DpToMetersViewSizer sizer) {
        this.view = view;
        this.sizer = sizer;
    }

    public static Builder builder() {
        return new Builder();
    }

    public View getView() {
        return view;
    }

    public void setShadowCaster(boolean shadowCaster) {
        this.shadowCaster = shadowCaster;
    }

    public void setShadowReceiver(boolean shadowReceiver) {
        this.shadowReceiver = shadowReceiver;
    }

    public static final class Builder {
        private Context context;
        private int layoutResId;
        private DpToMetersViewSizer sizer;

        public Builder setView(Context context, int layoutResId) {
            this.context = context;
            this.layoutResId = layoutResId;
            return this;
        }

        public Builder setSizer(DpToMetersViewSizer sizer) {
            this.sizer = sizer;
            return this;
        }

        public CompletableFuture<ViewRenderable> build() {
            CompletableFuture<ViewRenderable> future = new CompletableFuture<>();
            try {
                future.complete(new ViewRenderable(LayoutInflater.from(context).inflate(layoutResId, null), sizer));
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
            return future;
        }
    }
}
