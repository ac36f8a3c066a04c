/*
 * Wires the fragment's floating button to open add-friends, detaches it from any anchor and pins
 * it to the bottom right/end corner.
 */
package tv.tok.ui.main.friends;

import android.view.Gravity;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

class FabSetupTask implements Runnable {
    final FriendsFragment fragment;
    FabSetupTask(FriendsFragment f) {
        fragment = f;
    }
    @Override
    public void run() {
        fragment.fab.setOnClickListener(new AddFriendsClickListener(this));
        // The cast requires the button's parent to be a CoordinatorLayout; setLayoutParams
        // afterwards applies the edited params.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fragment.fab.getLayoutParams();
        params.setAnchorId(View.NO_ID);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT | Gravity.END;
        params.anchorGravity = Gravity.BOTTOM | Gravity.RIGHT | Gravity.END;
        fragment.fab.setLayoutParams(params);
    }
}
