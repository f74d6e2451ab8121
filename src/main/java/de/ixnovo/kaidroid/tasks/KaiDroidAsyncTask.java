package de.ixnovo.kaidroid.tasks;

import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Basisklasse für KaiDroid AsyncTasks mit Unterstützung für Configuration-Changes (z.B. Screen-Rotation
 * oder Wechsel in den Multiscreen-Modus)
 *
 * Zur Verwendung einfach von dieser Klasse ableiten (als Singleton).
 *
 * Es gibt dann zwei Möglichkeiten, wann der Task beim Parent-Activity registriert werden kann:
 *
 * - Beim erstmaligen Starten des Tasks, also z.B. in der onClick() Methode eines Buttons, indem
 * 'startAndAttach()' bzw. 'start()' aufgerufen wird.
 * - Beim Wiederherstellen nach einem Configuration-Change, also z.B. in der Activity 'onCreate()' Methode,
 * indem dort 'attachIfRunning()' aufgerufen wird.
 *
 * Die abgeleitete Klasse wird als Singleton implementiert und die Methode 'reset()' setzt die Instanz zurück.
 * 'reset()' wird nach 'onPostExecute()' und 'onCancelled()' automatisch aufgerufen, so dass beim nächsten
 * Start ein neues Singleton entsteht (und nicht der Singleton hängen bleibt).
 *
 *      public class EmptyTask extends KaiDroidAsyncTask {
 *          private static EmptyTask instance;
 *
 *          public synchronized static EmptyTask getInstance() {
 *              if (instance == null)
 *                  instance = new EmptyTask();
 *              return instance;
 *          }
 *
 *          private EmptyTask() {
 *              super();
 *          }
 *
 *          @Override
 *          protected KaiDroidAsyncTaskResult<... result type: String, LoginResult...> doInBackground(Object... params) {
 *              // call something in the background, e.g.
 *              return new KaiDroidAsyncTaskResult<... result type: String, LoginResult...>( ... call, call.get() );
 *          }
 *
 *          @Override
 *          protected synchronized void reset(){
 *              instance = null;
 *          }
 *
 *      }
 *
 * Methodenaufrufe wie vom AsyncTask bekannt: 'onPreExecute', 'onProgressUpdate', 'onPostExecute'
 * und 'onCancelled' werden vom Singleton an die registrierten Callbacks durchgeschleift.
 *
 * @param <Params> passed to doInBackground
 * @param <Progress> passed to onProgressUpdate
 * @param <Result> The result type of doInBackground
 */
public abstract class KaiDroidAsyncTask<Params, Progress, Result extends KaiDroidAsyncTaskResult> extends AsyncTask<Params, Progress, Result> {

    /**
     * Current receiver of events. It is null while detached, so events arriving then are dropped.
     * It is read and written only under this task's lock.
     */
    private Callbacks callbacks;

    /**
     * Callbacks are set before execute() because onPreExecute runs synchronously inside execute()
     * and must already see them. Only a PENDING task is executed. On a running or finished task
     * this only replaces the callbacks, since AsyncTask rejects a second execute().
     */
    public synchronized KaiDroidAsyncTask start(Callbacks callbacks, Params... parms) {
        this.callbacks = callbacks;
        if( this.getStatus().equals( Status.PENDING ) )
            this.execute( parms );
        return this;
    }

    /**
     * Attaches only while RUNNING, so a finished or never-started task delivers no onAttach.
     */
    public synchronized KaiDroidAsyncTask attachIfRunning(Callbacks callbacks) {
        if( isRunning() ) {
            this.callbacks = callbacks;
            callbacks.onAttach( getTaskState() );
        }
        return this;
    }

    /**
     * execute() switches a PENDING task to RUNNING, so the following attachIfRunning() fires
     * onAttach on a freshly started task.
     */
    public synchronized KaiDroidAsyncTask startAndAttach(Callbacks callbacks, Params... parms ) {
        start( callbacks, parms );
        attachIfRunning( callbacks );
        return this;
    }

    public synchronized boolean isRunning() {
        return this.getStatus().equals( Status.RUNNING );
    }

    /**
     * Call this when the receiver goes away, e.g. before a configuration change. Re-attach with
     * attachIfRunning().
     */
    public synchronized void detach() {
        callbacks = null;
    }

    protected synchronized void onPreExecute() {
        super.onPreExecute();
        if( callbacks != null ) {
            callbacks.onPreExecute();
        }
    }

    protected synchronized void onProgressUpdate(Progress... values) {
        super.onProgressUpdate( values );
        if( callbacks == null ) {
            return;
        }
        callbacks.onProgressUpdate( values );
    }

    protected synchronized void onPostExecute(Result result) {

        try {
            super.onPostExecute(result);
            if (callbacks != null)
                callbacks.onPostExecute(result);
        } finally {
            // Runs even if the callback throws, so the singleton is always cleared and the next
            // getInstance() returns a fresh, startable task.
            detach();
            reset();
        }
    }

    protected synchronized void onCancelled() {

        try {
            super.onCancelled();

            if ( callbacks != null )
                callbacks.onCancelled();
        } finally {
            // As in onPostExecute, cleanup runs even when the callback throws.
            detach();
            reset();
        }
    }

    protected abstract void reset();

    /**
     * Returns null while detached. R is an unchecked cast, so a wrong type fails at the caller's
     * assignment.
     */
    public synchronized <R> R onAnythingElse(Object ...params) {
        R result = null;
        if( callbacks != null )
            result = (R) callbacks.onAnythingElse( params );
        return result;
    }

    /**
     * Returns null by default, so onAttach receives null unless a subclass overrides this.
     */
    protected Bundle getTaskState()
    {
        return null;
    }

    /**
     * Empfänger der vom Task durchgereichten Ereignisse
     */
    public interface Callbacks<Progress, Result> {

        /**
         * All methods default to no-ops, so a receiver overrides only what it needs.
         */
        default void onAttach( Bundle taskData ) {}

        default void onPreExecute() {}

        default void onProgressUpdate( Progress... values ) {}

        default void onPostExecute(Result result) {}

        default void onCancelled() {}

        default <R> R onAnythingElse(Object... objects) {
            return null;
        }
    }
}
