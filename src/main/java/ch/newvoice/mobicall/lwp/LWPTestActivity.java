/*
 * Runs a fixed sequence of four device checks (SOS key, loss of verticality, no movement, fall
 * detection) before a final button can start lone worker mode. mTests holds the steps in order and
 * mStep indexes the current one. Each step's showStepDialog first prepares the shared mStepDialog
 * through testImplementation and then shows it. A passed step goes through markCompleted, which
 * animates its result icon and then advances to the next step. After the last step it turns the
 * start button into a launcher. A failure calls testFailed, which resets ManDown state and lets
 * the user resume at the same step.
 */
package ch.newvoice.mobicall.lwp;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.OrientedActivity;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.interfaces.IMovement;
import ch.newvoice.mobicall.util.ManDown;

public class LWPTestActivity extends OrientedActivity {
    private Button mPerformTest, mCancelTest;
    private ADialog mStepDialog;
    /**
     * Used both for the dialog countdown and as the number in the instruction text, so the value
     * the user sees matches the countdown.
     */
    private static final int NV_TEST_DURATION = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Content
        setContentView(at.newvoice.mobicall.R.layout.lone_worker_test);
        setTitle(R.string.lone_worker_test);

        mPerformTest = (Button) findViewById(at.newvoice.mobicall.R.id.lwp_start);
        mCancelTest = (Button) findViewById(at.newvoice.mobicall.R.id.lwp_cancel);

        // This listener stays in place until markCompleted replaces it after the final step.
        mPerformTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performTest();
            }
        });

        mCancelTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // ~Step Dialog
        mStepDialog = new ADialog(LWPTestActivity.this);
        mStepDialog.setType(ADialog.Type.process);
        mStepDialog.setIcon(at.newvoice.mobicall.R.drawable.online);
        // The dialog's cancel button counts as a failure of whichever step is currently open.
        mStepDialog.setButton(getString(R.string.dialog_choose_alerttype_launch_cancle), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testFailed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ManDown md = ManDown.getInstance();
        // Set on every resume and cleared only in onDestroy.
        md.setLWPTestingActive(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ManDown md = ManDown.getInstance();
        md.setLWPTestingActive(false);
        // ManDown is a singleton, so clearing the listener here keeps it from calling back into
        // this finished activity.
        md.setMovementListener(null);
    }

    /**
     * mStep is not changed, so pressing the resume button reruns the step that failed rather than
     * starting over.
     */
    private void testFailed() {
        ManDown md = ManDown.getInstance();
        md.setLossOfVerticality(false);
        md.setMovementListener(null);
        mPerformTest.setText(R.string.resume_lwp_test);
        mPerformTest.setVisibility(View.VISIBLE);
        mCancelTest.setVisibility(View.VISIBLE);
        mStepDialog.dismiss();
    }

    private void performTest() {
        MobiService ms = NReceiver.getMobiService();
        // A test run is refused while the service has no server connection. The toast explains why
        // and the buttons stay visible.
        if (ms.isConnectedToAnyServer()) {
            mPerformTest.setVisibility(View.GONE);
            mCancelTest.setVisibility(View.GONE);
            showStepDialog();
        } else {
            Toast.makeText(LWPTestActivity.this, R.string.no_lwp_mobiservice_disconnected, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Index into mTests. It only grows, in markCompleted, once the success animation has finished.
     */
    private int mStep = 0;

    private void showStepDialog() {
        // Requires mStep < mTests.length. After the last step the start button no longer calls
        // performTest, so this index is not overrun from there.
        mTests[mStep].showStepDialog();
    }

    /**
     * Prepares the SOS Key test.
     */
    private void prepareSOSKeyTest() {
        Runnable doneRunnable = new Runnable() {
            @Override
            public void run() {
                markCompleted(at.newvoice.mobicall.R.id.sos_key_result);
            }
        };
        // Either broadcast passes the step, and both share the same completion runnable.
        mStepDialog.dismissOnBroadcast("at.newvoice.mobicall.HEADSET_UNPLUGGED", doneRunnable);
        mStepDialog.dismissOnBroadcast("com.sonim.intent.action.SOS_KEY_DOWN", doneRunnable);
    }

    /**
     * Prepares the Loss of Verticality test.
     */
    private void prepareLossOfVerticalityTest() {
        // The measurement starts only after the user presses OK, which gives them time to follow
        // the instruction first.
        mStepDialog.setButton2(R.string.dialog_btn_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStepDialog.hideButton2();
                final ManDown md = ManDown.getInstance();
                md.setLossOfVerticality(true);

                mStepDialog.setMessage(LWPTestActivity.this.getString(R.string.lwp_test_instruction2_b, NV_TEST_DURATION));
                // If the countdown runs out without a verticality broadcast, the step passes and
                // loss-of-verticality detection is switched off again.
                mStepDialog.setCountDown(NV_TEST_DURATION, new Runnable() {
                    @Override
                    public void run() {
                        markCompleted(at.newvoice.mobicall.R.id.loss_verticality_result);
                        md.setLossOfVerticality(false);
                    }
                });

                // A broadcast before the countdown ends means the step fails. Cancelling the
                // countdown keeps the pass runnable from also firing.
                mStepDialog.dismissOnBroadcast("NV_LOSS_OF_VERTICALITY", new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LWPTestActivity.this, R.string.loss_of_verticality, Toast.LENGTH_LONG).show();
                        md.setLossOfVerticality(false);
                        mStepDialog.cancelCountDown();
                        testFailed();
                    }
                });
            }
        });
    }

    /**
     * Prepares the No Movement test.
     */
    private void prepareNoMovementTest() {
        mStepDialog.setButton2(R.string.dialog_btn_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStepDialog.hideButton2();
                final ManDown md = ManDown.getInstance();

                // The listener is registered before the countdown starts, so a movement during the
                // whole window fails the step.
                md.setMovementListener(new IMovement() {
                    @Override
                    public void onMovementDetected() {
                        Toast.makeText(LWPTestActivity.this, R.string.movement_detected, Toast.LENGTH_LONG).show();
                        md.setMovementListener(null);
                        mStepDialog.cancelCountDown();
                        testFailed();
                    }
                });

                mStepDialog.setMessage(LWPTestActivity.this.getString(R.string.lwp_test_instruction3_b, NV_TEST_DURATION));
                // If no movement arrives before the countdown ends, the step passes and the
                // listener is removed.
                mStepDialog.setCountDown(NV_TEST_DURATION, new Runnable() {
                    @Override
                    public void run() {
                        markCompleted(at.newvoice.mobicall.R.id.no_movement_result);
                        md.setMovementListener(null);
                    }
                });
            }
        });
    }

    /**
     * Prepares the Man Down test.
     */
    private void prepareManDownTest() {
        // No countdown applies here. The step passes on the long-lie broadcast and can only fail
        // through the dialog's cancel button.
        mStepDialog.dismissOnBroadcast("MANDOWN_LONG_LIE_START", new Runnable() {
            @Override
            public void run() {
                markCompleted(at.newvoice.mobicall.R.id.fall_detect_result);
            }
        });
    }

    /**
     * Marks the given image as succeeded and opens the Step Dialog for the next test.
     *
     * @param id the result image view ID
     */
    private void markCompleted(@IdRes int id) {
        mStepDialog.dismiss();

        // Visual feedback
        ImageView success = (ImageView) findViewById(id);
        ChangePictureAnimation(this, success, at.newvoice.mobicall.R.drawable.accepted_small, new Runnable() {
            @Override
            public void run() {
                // This runs after both 1000 ms fades, so the next step appears about two seconds
                // after a pass.
                mStep++;

                // When done
                if (mStep >= mTests.length) {
                    mPerformTest.setText(R.string.records_menu_lwp_start);
                    mPerformTest.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MobiService ms = NReceiver.getMobiService();
                            if (ms.isConnectedToAnyServer()) {
                                ms.startLoneWorker();
                            } else {
                                Toast.makeText(LWPTestActivity.this, R.string.no_lwp_mobiservice_disconnected, Toast.LENGTH_LONG).show();
                            }
                            // The activity closes whether or not lone worker mode could be
                            // started.
                            finish();
                        }
                    });
                    mPerformTest.setVisibility(View.VISIBLE);
                }
                // If not, open next step
                else {
                    showStepDialog();
                }
            }
        });
    }

    /**
     * Changes the given ImageView´s picture while doing a simple fade out and fade in animation.
     *
     * @param v          the img view
     * @param new_image  the new image resource ID
     * @param doneRunnable a runnable which is run when the animation has ended
     */
    private static void ChangePictureAnimation(Context ctx, final ImageView v, final @DrawableRes int new_image, final Runnable doneRunnable) {
        Animation anim_out = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out);
        final Animation anim_in = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in);

        anim_out.setDuration(1000);
        anim_in.setDuration(1000);

        anim_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // The image is swapped while the view is fully faded out, and then the fade-in
                // starts.
                v.setImageResource(new_image);

                anim_in.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        doneRunnable.run();
                    }
                });

                v.startAnimation(anim_in);
            }
        });

        v.startAnimation(anim_out);
    }

    /**
     * The array order is the test order. Each anonymous subclass binds one step to its prepare
     * method, which sets the dialog handlers for that step.
     */
    Test[] mTests = new Test[]{
            new Test(R.string.lwp_sos_key, R.string.lwp_test_instruction1) {
                @Override
                protected void testImplementation() {
                    prepareSOSKeyTest();
                }
            },
            new Test(R.string.loss_verticality, R.string.lwp_test_instruction2) {
                @Override
                protected void testImplementation() {
                    prepareLossOfVerticalityTest();
                }
            },
            new Test(R.string.man_down_act_longlie_nomov_title, R.string.lwp_test_instruction3) {
                @Override
                protected void testImplementation() {
                    prepareNoMovementTest();
                }
            },
            new Test(R.string.fall_detection, R.string.lwp_test_instruction4) {
                @Override
                protected void testImplementation() {
                    prepareManDownTest();
                }
            }
    };

    /**
     * Non-static inner class, so each step can reach mStepDialog and the prepare methods of this
     * activity.
     */
    private abstract class Test {
        private int title = 0;
        private int message = 0;

        Test(@StringRes int title, @StringRes int message) {
            this.title = title;
            this.message = message;
        }

        final void showStepDialog() {
            // Runs before the title and message are set. Steps whose OK button calls setMessage
            // later replace this step message with the follow-up instruction.
            testImplementation();

            mStepDialog.setTitle(title);
            mStepDialog.setMessage(message);
            mStepDialog.show();
        }

        protected abstract void testImplementation();
    }

}
