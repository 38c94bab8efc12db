package sj.videosplitter

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/**
 * Home screen: the user enters the length of each piece, picks a video, and the split starts.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var segmentTimeEdit: EditText
    private var segmentTime = 0

    /**
     * Registered as a field initializer so it exists before the activity is started, as the
     * activity result API requires; a cancelled pick delivers null and starts nothing.
     */
    private val pickVideo = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { startSplit(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        segmentTimeEdit = findViewById(R.id.segment_time_edit)

        findViewById<Button>(R.id.select_video_btn).setOnClickListener {
            // toIntOrNull turns blank or non-numeric text such as "2.5" into null, which becomes
            // 0; zero or a negative number likewise only shows the toast.
            segmentTime = segmentTimeEdit.text.toString().toIntOrNull() ?: 0
            if (segmentTime <= 0) {
                Toast.makeText(this, getString(R.string.enter_segment_time_label), Toast.LENGTH_SHORT).show()
            } else {
                pickVideo.launch("video/*")
            }
        }
        findViewById<Button>(R.id.splitted_videos_btn).setOnClickListener {
            startActivity(Intent(this, SplittedVideosActivity::class.java))
        }
    }

    /** SplitterProcessActivity reads the source from "uri" on Android Q and later, else "video_uri". */
    private fun startSplit(uri: Uri) {
        val intent = Intent(this, SplitterProcessActivity::class.java)
        val key = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "uri" else "video_uri"
        intent.putExtra(key, uri.toString())
        intent.putExtra("segment_time", segmentTime)
        startActivity(intent)
    }
}
