/*
 * Runs a sign-up for the stored user and, only if it succeeds, a sign-in for the same user. A
 * failed sign-up, or any sign-in result, goes to completeTask, so the task ends with one result.
 * setCanceler gets each request's canceler in turn.
 */
package com.quickblox.users.task;

import com.quickblox.core.QBCallback;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.QBRequestCanceler;
import com.quickblox.core.result.Result;
import com.quickblox.core.task.QueriesTask;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.quickblox.users.result.QBUserResult;

public class TaskSignUpSignIn extends QueriesTask{
    private QBUser user;

    public TaskSignUpSignIn(QBCallback callback, QBUser user) {
        super(callback, null);
        this.user = user;
    }

    @Override
    protected Class<? extends Result> getErrorResultClass() {
        return QBUserResult.class;
    }

    @Override
    public QBRequestCanceler performTask() {
        // Only sign-up starts here; sign-in waits for this callback.
        setCanceler(QBUsers.signUp(user, signUpCallback));
        return canceler;
    }

    QBCallback signUpCallback = new QBCallbackImpl() {
        @Override
        public void onComplete(Result result) {
            if(result.isSuccess()){
                // Replaces the sign-up canceler with the sign-in one.
                setCanceler(QBUsers.signIn(user, signInCallback));
            }else{
                completeTask(result);
            }
        }
    };

    QBCallback signInCallback = new QBCallbackImpl() {
        @Override
        public void onComplete(Result result) {
            // Success or failure, sign-in ends the chain.
            completeTask(result);
        }
    };
}
