/*
 * Runs one AsyncMethod at a time on a background thread behind a progress dialog, and keeps that
 * work alive when the activity is recreated. startAsyncTask creates a ProgressAsyncTask, starts it
 * and stores it in a retained, view-less fragment added under a fixed tag. The activity's
 * reference to that fragment doubles as a busy flag. The lifecycle callbacks detach the task
 * before state is saved and reattach it to the current instance in onCreate or onResume. When the
 * task ends, it removes the fragment and hands the result to onAsyncOK, or the exception to
 * onAsyncError with a stage value telling where it failed.
 */
package cn.branenor.passwordguardian;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public abstract class AsyncActivity extends AppCompatActivity {

    /**
     * Stage passed to onAsyncError: INIT when the task could not start, PRE when the progress
     * dialog could not be shown, DO when the method threw, POST when onAsyncOK itself threw.
     */
    public final static int ASYNC_STAGE_INIT = 0;
    public final static int ASYNC_STAGE_PRE = 1;
    public final static int ASYNC_STAGE_DO = 2;
    public final static int ASYNC_STAGE_POST = 3;

    private final static String TAG = "AsyncActivity";
    private final static String ASYNC_TASK_RETAINED_FRAGMENT_TAG = "AsyncTaskRetainedFragment";

    private AsyncTaskRetainedFragment asyncTaskRetainedFragment = null;

    public interface AsyncMethod {
        Object run() throws Exception;
    }

    /**
     * Returns the started task, or null when another task is still running or starting failed; in
     * both null cases onAsyncError has already been called with ASYNC_STAGE_INIT. A null method is
     * rejected before any state changes.
     */
    public ProgressAsyncTask startAsyncTask(int opCode, String message, AsyncMethod method) {
        if (method == null) {
            throw new IllegalArgumentException("method is null.");
        }

        // 异步任务不为空将导致异步方法不执行
        ProgressAsyncTask task;
        // One task at a time: this field is cleared only when a task completes, fails to start or
        // is lost with the process.
        if (this.asyncTaskRetainedFragment != null) {
            try {
                onAsyncError(opCode, new Exception(getString(R.string.msg_last_task_not_complete)),
                        ASYNC_STAGE_INIT);
            } catch (Exception e) {
                try {
                    Log.e(TAG, e.getLocalizedMessage());
                    e.printStackTrace();
                } catch (Exception ignored) {
                }
            }
            task = null;
        } else {
            try {
                AsyncTaskRetainedFragment fragment = new AsyncTaskRetainedFragment();
                task = new ProgressAsyncTask(this, opCode, message, method);
                // execute calls onPreExecute on this thread before returning, so the progress
                // dialog is shown here, and a failure to show it is recorded in the task rather
                // than thrown.
                task.execute();
                fragment.setAsyncTask(task);
                getFragmentManager().beginTransaction()
                        .add(fragment, ASYNC_TASK_RETAINED_FRAGMENT_TAG)
                        .commit();
                // Set only after the commit returned, so an exception above leaves no busy flag
                // behind.
                this.asyncTaskRetainedFragment = fragment;
            } catch (Exception e) {
                this.asyncTaskRetainedFragment = null;

                try {
                    onAsyncError(opCode, e, ASYNC_STAGE_INIT);
                } catch (Exception e1) {
                    try {
                        Log.e(TAG, e1.getLocalizedMessage());
                        e1.printStackTrace();
                    } catch (Exception ignored) {
                    }
                }

                task = null;
            }
        }
        return task;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 重建活动时重新关联保留的异步任务
        asyncTaskRetainedFragment = (AsyncTaskRetainedFragment) getFragmentManager()
                .findFragmentByTag(ASYNC_TASK_RETAINED_FRAGMENT_TAG);
        if (asyncTaskRetainedFragment != null
                && asyncTaskRetainedFragment.getAsyncTask() == null) {
            // Restored after the process was killed: its task went with the process.
            getFragmentManager().beginTransaction().remove(asyncTaskRetainedFragment).commit();
            asyncTaskRetainedFragment = null;
        } else if (asyncTaskRetainedFragment != null) {
            // The fragment survived a configuration change together with its task; pointing the
            // task at this new instance reshows the dialog, or delivers a result that finished
            // while detached.
            asyncTaskRetainedFragment.getAsyncTask().setActivity(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 返回而未重建时重新关联在onSaveInstanceState中分离的异步任务
        if (asyncTaskRetainedFragment != null
                && asyncTaskRetainedFragment.getAsyncTask().activity == null) {
            asyncTaskRetainedFragment.getAsyncTask().setActivity(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (asyncTaskRetainedFragment != null) {
            // Detaching before state is saved dismisses the dialog. A result that arrives
            // meanwhile is held until the activity reattaches in onCreate or onResume.
            asyncTaskRetainedFragment.getAsyncTask().setActivity(null);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Receives the failure and the ASYNC_STAGE_* value where it happened; exceptions thrown from
     * here are logged and dropped.
     */
    protected abstract void onAsyncError(int opCode, Exception e, int executeStage);

    /**
     * Receives the method's return value, which may be null; if this throws, onAsyncError follows
     * with ASYNC_STAGE_POST.
     */
    protected abstract void onAsyncOK(int opCode, Object result);

    /**
     * setRetainInstance keeps the same object through configuration changes, so its asyncTask
     * reference outlives the activity instance that started it.
     */
    @SuppressLint("ValidFragment")
    public static final class AsyncTaskRetainedFragment extends Fragment {

        private ProgressAsyncTask asyncTask = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        private ProgressAsyncTask getAsyncTask() {
            return asyncTask;
        }

        private void setAsyncTask(ProgressAsyncTask asyncTask) {
            this.asyncTask = asyncTask;
        }
    }

    /**
     * Runs the method off the main thread and owns the progress dialog; activity is the instance
     * currently attached, or null while detached, and completed says whether a result is waiting
     * to be delivered.
     */
    protected static final class ProgressAsyncTask extends AsyncTask<Void, Void, Void> {

        private static final String TAG = "ProgressAsyncTask";

        private AsyncActivity activity;

        private int opCode;
        private String message;
        private AsyncMethod method;
        private ProgressFragment dialog;

        private Object result;
        private Exception exception;
        private int errorStage;
        /**
         * volatile because doInBackground sets it on the worker thread while setActivity reads it
         * on the main thread.
         */
        private volatile boolean completed;

        private ProgressAsyncTask(AsyncActivity activity, int opCode, String message, AsyncMethod
                method) {
            this.activity = activity;
            this.opCode = opCode;
            this.message = message;
            this.method = method;
            this.dialog = null;
            this.result = null;
            this.exception = null;
            this.errorStage = ASYNC_STAGE_INIT;
            this.completed = false;
        }

        private void closeDialog() {
            try {
                if (dialog != null) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                // 忽略
                ErrorUtil.log(TAG, e);
            } finally {
                // Cleared even when dismiss throws, so a later call never dismisses the same
                // dialog again.
                dialog = null;
            }
        }

        /**
         * Does nothing while detached, which leaves the result in the fields until setActivity
         * supplies an activity. Clearing activity at the end makes an immediate repeat call do
         * nothing.
         */
        private void onComplete() {
            if (activity != null) {
                if (activity.asyncTaskRetainedFragment != null) {
                    try {
                        activity.getFragmentManager().beginTransaction()
                                .remove(activity.asyncTaskRetainedFragment)
                                .commit();
                    } catch (Exception e) {
                        ErrorUtil.log(TAG, e);
                    } finally {
                        // Cleared even if the removal fails, so startAsyncTask accepts the next
                        // task.
                        activity.asyncTaskRetainedFragment = null;
                    }
                }

                if (exception == null) {
                    try {
                        activity.onAsyncOK(opCode, result);
                    } catch (Exception e) {
                        // Example: the method returned normally but onAsyncOK threw, so that
                        // exception is reported as a POST-stage error instead of being lost.
                        exception = e;
                        errorStage = ASYNC_STAGE_POST;
                        try {
                            activity.onAsyncError(opCode, exception, errorStage);
                        } catch (Exception e2) {
                            ErrorUtil.log(TAG, e2);
                        }
                    }
                } else {
                    try {
                        activity.onAsyncError(opCode, exception, errorStage);
                    } catch (Exception e) {
                        ErrorUtil.log(TAG, e);
                    }
                }

                activity = null;
            }
        }

        private void showProgressDialog() {
            ProgressFragment dlg;
            try {
                dlg = ProgressFragment.newInstance(message);
                dlg.show(activity.getFragmentManager(), "ProgressAsyncTask");
            } catch (Exception e) {
                dlg = null;
                // Recorded instead of thrown; from onPreExecute this makes doInBackground skip the
                // method, and the error is reported at ASYNC_STAGE_PRE when the task completes.
                exception = e;
            }
            dialog = dlg;
        }

        public void setActivity(AsyncActivity newActivity) {
            if (newActivity == null) {
                // 把dialog关闭
                closeDialog();
            }

            activity = newActivity;

            if (activity != null) {
                if (completed) {
                    // 完成后才设置一个活动，那么用新活动弹出结果
                    onComplete();
                } else {
                    // 未完成而且设置了活动，则重新弹出进度对话框
                    showProgressDialog();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            if (activity != null) {
                // Stage is set before showing, so a failure inside showProgressDialog is reported
                // as PRE.
                errorStage = ASYNC_STAGE_PRE;
                showProgressDialog();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // An error from onPreExecute skips the method entirely; result stays null and the
            // stage stays PRE.
            if (exception != null) {
                result = null;
            } else if (method != null) {
                try {
                    result = method.run();
                    // Set here as soon as the method succeeds; after a failure it becomes true
                    // only in onPostExecute.
                    completed = true;
                } catch (Exception e) {
                    result = null;
                    exception = e;
                    errorStage = ASYNC_STAGE_DO;
                }
            } else {
                result = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // Marks completion even after a failed method, so a later setActivity delivers the
            // error rather than reopening the progress dialog.
            completed = true;
            closeDialog();
            onComplete();
        }
    }
}
