/*
 * Nests a Status enum with three states, PENDING, RUNNING and FINISHED, inside Constant.
 */
package sj.videosplitter.customasynctask

class Constant {
    enum class Status {
        PENDING, RUNNING, FINISHED
    }
}
