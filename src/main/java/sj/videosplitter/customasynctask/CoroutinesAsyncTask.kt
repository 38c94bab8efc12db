package sj.videosplitter.customasynctask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AsyncTask on coroutines: execute runs onPreExecute on the main thread, doInBackground off it,
 * then onPostExecute on the main thread with its result.
 */
abstract class CoroutinesAsyncTask<Params, Progress, Result>(val taskName: String) {

    var status: Constant.Status = Constant.Status.PENDING

    open fun onPreExecute() {}

    abstract fun doInBackground(vararg params: Params?): Result?

    open fun onPostExecute(result: Result?) {}

    fun execute(vararg params: Params?) {
        status = Constant.Status.RUNNING
        // Main.immediate runs onPreExecute at once when execute is called on the main thread,
        // without waiting for a dispatch.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            onPreExecute()
            val result = withContext(Dispatchers.IO) { doInBackground(*params) }
            // status turns FINISHED before onPostExecute runs, so code inside onPostExecute
            // already sees FINISHED.
            status = Constant.Status.FINISHED
            onPostExecute(result)
        }
    }
}
