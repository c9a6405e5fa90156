/*
 * Shows a bottom sheet with six backpack entries, each of which either opens another screen or
 * sends a local broadcast and then closes the sheet. Two badge counts, for solutions and events,
 * are given through newInstance and written to the saved state so they survive recreation. Entries
 * four and five open only when the stored puzzle record for the current game reports a finish
 * status of 1; otherwise they show a short toast. Entries three and six broadcast
 * "update_bp_count" with -1 before opening their screen. The view setup reads
 * StaticVarRestore.gamePlayO, so that shared game state must be set before the sheet is shown.
 */
package com.lorrelin.v2.game;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.lorrelin.R;
import com.lorrelin.bitmap.GetRecyclableBitmap;
import com.lorrelin.playgame.EventActivity;
import com.lorrelin.playgame.JournalActivity;
import com.lorrelin.playgame.SolvingContentActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.web.GameWebActivity;

public class BackpackDialogFragment extends BottomSheetDialogFragment {
    /**
     * Number shown on the third entry's badge; the badge is hidden when this is zero or negative.
     */
    int solutionCount;
    /**
     * Number shown on the sixth entry's badge, with the same hiding rule as solutionCount.
     */
    int eventCount;

    /**
     * Sets the counts through plain setters, not an arguments bundle, so after recreation they
     * come back only through the saved state written in onSaveInstanceState.
     */
    public static BackpackDialogFragment newInstance(int solutionCount, int eventCount) {
        BackpackDialogFragment backpackDialogFragment = new BackpackDialogFragment();
        backpackDialogFragment.setSolutionCount(solutionCount);
        backpackDialogFragment.setEventCount(eventCount);
        return backpackDialogFragment;
    }

    public void setSolutionCount(int solutionCount) {
        this.solutionCount = solutionCount;
    }

    public void setEventCount(int eventCount) {
        this.eventCount = eventCount;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreateView.
        outState.putInt("solution_count", solutionCount);
        outState.putInt("event_count", eventCount);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_backpack_sheet, container, false);

        // A fragment the system recreates starts with both fields at 0, so they are restored here
        // before the badges below are drawn; a missing key keeps the current field value.
        if (savedInstanceState != null) {
            solutionCount = savedInstanceState.getInt("solution_count", solutionCount);
            eventCount = savedInstanceState.getInt("event_count", eventCount);
        }

        v.findViewById(R.id.sheetsClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ImageView icon1 = v.findViewById(R.id.icon1);
        ImageView icon2 = v.findViewById(R.id.icon2);
        ImageView icon3 = v.findViewById(R.id.icon3);
        ImageView icon4 = v.findViewById(R.id.icon4);
        ImageView icon5 = v.findViewById(R.id.icon5);
        ImageView icon6 = v.findViewById(R.id.icon6);

        // Icons one to three and six never change; icons four and five are chosen further down
        // from the puzzle status.
        icon1.setImageBitmap(GetRecyclableBitmap.img_catch(getContext(), R.drawable.icon_sheet_teamstatus));
        icon2.setImageBitmap(GetRecyclableBitmap.img_catch(getContext(), R.drawable.icon_sheet_stories));
        icon3.setImageBitmap(GetRecyclableBitmap.img_catch(getContext(), R.drawable.icon_sheet_notebook));

        v.findViewById(R.id.item1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent getIntent = new Intent(getContext(), GameWebActivity.class);
                // Reads the shared game object directly, so a null StaticVarRestore.gamePlayO
                // throws here.
                getIntent.putExtra("guide_id", StaticVarRestore.gamePlayO.getGameId());
                String userToken = null;

                // When no user is held in memory, the token is loaded from the database and userO
                // is checked again, so the extra stays null only if both lookups fail.
                if (StaticVarRestore.userO != null) {
                    userToken = StaticVarRestore.userO.getUserToken();
                } else {
                    CallDBSQLMethod.getUserTokenData(getContext());
                    if (StaticVarRestore.userO != null) {
                        userToken = StaticVarRestore.userO.getUserToken();
                    }
                }

                getIntent.putExtra("user_token", userToken);
                getIntent.putExtra("title", getString(R.string.team_status));
                getIntent.putExtra("url", "https://game-host.example/puzzle/team/members/view");
                startActivity(getIntent);

                // Every entry closes the sheet after acting, so the sheet never stays over the
                // screen it opened.
                dismiss();
            }
        });

        v.findViewById(R.id.item2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent getIntent = new Intent(getContext(), JournalActivity.class);
                startActivity(getIntent);

                dismiss();
            }
        });

        v.findViewById(R.id.item3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends -1 under the "solution" key on the "update_bp_count" action before the
                // solving screen opens; only receivers in this app get local broadcasts.
                Intent updateIntent = new Intent("update_bp_count");
                updateIntent.putExtra("solution", -1);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(updateIntent);

                Intent getIntent = new Intent(getContext(), SolvingContentActivity.class);
                startActivity(getIntent);

                dismiss();
            }
        });

        TextView count3 = v.findViewById(R.id.count3);
        // Only positive counts show a badge; for example 3 shows "3", while 0 hides the view so no
        // empty circle remains.
        if (solutionCount > 0) {
            count3.setText(Integer.toString(solutionCount));
            count3.setVisibility(View.VISIBLE);
        } else {
            count3.setVisibility(View.GONE);
        }

        View item4 = v.findViewById(R.id.item4);
        View lock4 = v.findViewById(R.id.lock4);
        // This listener stays only when the puzzle is finished, because the locked branch below
        // replaces it.
        item4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("show_puzzle_result"));
                dismiss();
            }
        });

        View item5 = v.findViewById(R.id.item5);
        View lock5 = v.findViewById(R.id.lock5);
        item5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("show_end_ar"));
                dismiss();
            }
        });

        // Only a finish value of exactly 1 unlocks entries four and five; every other value locks
        // them, and the lookup result is used without a null check.
        int puzzleStatus = CallDBSQLMethod.getPuzzleData(StaticVarRestore.gamePlayO.getGameId()).getPuzzleFinish();
        if (puzzleStatus == 1) {
            lock4.setVisibility(View.GONE);
            lock5.setVisibility(View.GONE);
            icon4.setImageBitmap(GetRecyclableBitmap.img_catch(getContext(), R.drawable.icon_sheet_grades));
            icon5.setImageBitmap(GetRecyclableBitmap.img_catch(getContext(), R.drawable.icon_sheet_camera));

        } else {
            lock4.setVisibility(View.VISIBLE);
            lock5.setVisibility(View.VISIBLE);

            // One listener is shared by both locked entries and only shows a toast; it neither
            // dismisses the sheet nor broadcasts.
            View.OnClickListener notAllowed = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(getContext(), R.string.unlock_after_cleared, Toast.LENGTH_SHORT).show();
                }
            };

            item4.setOnClickListener(notAllowed);
            item5.setOnClickListener(notAllowed);

            icon4.setImageBitmap(GetRecyclableBitmap.img_catch(getContext(), R.drawable.icon_sheet_grades_lock));
            icon5.setImageBitmap(GetRecyclableBitmap.img_catch(getContext(), R.drawable.icon_sheet_camera_lock));
        }

        icon6.setImageBitmap(GetRecyclableBitmap.img_catch(getContext(), R.drawable.icon_sheet_events));

        v.findViewById(R.id.item6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Works like the third entry but sends -1 under the "event" key before opening the
                // events screen.
                Intent updateIntent = new Intent("update_bp_count");
                updateIntent.putExtra("event", -1);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(updateIntent);

                Intent getIntent = new Intent(getContext(), EventActivity.class);
                startActivity(getIntent);

                dismiss();
            }
        });

        TextView count6 = v.findViewById(R.id.count6);
        // Same badge rule as count3: a positive count shows its number, and zero or less hides the
        // badge.
        if (eventCount > 0) {
            count6.setText(Integer.toString(eventCount));
            count6.setVisibility(View.VISIBLE);
        } else {
            count6.setVisibility(View.GONE);
        }

        return v;
    }
}
