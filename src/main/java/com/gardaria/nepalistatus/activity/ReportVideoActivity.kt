/*
 * Reports one video to the server. A radio group picks the category, a text field holds the
 * description, and tapping the retry text posts both. onCheckedChanged keeps reportCategory
 * current. onClick checks the description and calls submitReport, which sends the video id taken
 * from the launching intent. A non-cancelable progress dialog covers each request.
 */
package com.gardaria.nepalistatus.activity

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.utils.AppConfig
import com.gardaria.nepalistatus.utils.JsonObjectRequest

import org.json.JSONObject

class ReportVideoActivity : AppCompatActivity(), View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private var context: Context? = null
    var progressDialog: ProgressDialog? = null
        private set
    private var categoryGroup: RadioGroup? = null
    private var descriptionInput: EditText? = null
    /**
     * Stays empty until a radio button is checked, so a report sent before any choice is posted
     * with an empty category.
     */
    private var reportCategory = ""
    /**
     * Read from the "videoId" extra in onCreate. submitReport asserts it non-null, so the
     * launching intent must carry this extra.
     */
    private var videoId: String? = null
    private var retryText: TextView? = null
    private var adContainer: LinearLayout? = null

    /**
     * Only the retry text has this listener, so the view argument is not checked.
     */
    override fun onClick(view: View?) {
        if (descriptionInput?.text.toString().isNotEmpty()) {
            submitReport(reportCategory, descriptionInput?.text.toString())
        } else {
            Toast.makeText(applicationContext, resources.getString(R.string.enter_desc), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Any other id maps to "Other", including -1, which RadioGroup passes when the group is
        // cleared.
        reportCategory = when (checkedId) {
            R.id.rButton1 -> "Copyright"
            R.id.rButton2 -> "Sexual"
            else -> "Other"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_video)

        videoId = intent.getStringExtra("videoId")

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Report Video"

        context = this
        progressDialog = ProgressDialog(context)
        progressDialog?.setMessage(resources.getString(R.string.loading_data))
        progressDialog?.setCancelable(false)
        adContainer = findViewById(R.id.layoutAdv)
        categoryGroup = findViewById(R.id.rGroup)
        descriptionInput = findViewById(R.id.txtDesc)
        retryText = findViewById(R.id.txtRetry)

        categoryGroup?.setOnCheckedChangeListener(this)

        retryText?.setOnClickListener(this)

        // The banner is built only when the device is online. Removing the old views first keeps a
        // single ad in the container.
        if (AppConfig.isOnline(this)) {
            adContainer?.removeAllViews()
            val googleAdView = AdView(context)
            googleAdView.adSize = AdSize.SMART_BANNER
            googleAdView.adUnitId = AppConfig.nativeAdId
            adContainer?.addView(googleAdView)
            val request = AdRequest.Builder().build()
            googleAdView.loadAd(request)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun submitReport(category: String, description: String) {
        // When offline, nothing is sent and the user gets no message.
        if (AppConfig.isOnline(context!!)) {
            val reportUrl = AppConfig.apiBase + AppConfig.videoReportEndpoint
            progressDialog?.show()

            val params = HashMap<String, String>()
            params["video_id"] = videoId!!
            params["video_report"] = category
            params["report_description"] = description
            // This param carries the app name, while the chosen category goes in video_report.
            params["video_report_cat"] = AppConfig.appName
            params["secure_token_key"] = AppConfig.token

            // On success the description is cleared, but the category stays checked for the next
            // report. On error the dialog is only dismissed, with no message shown.
            val jsonObjReq = object : JsonObjectRequest(Request.Method.POST, reportUrl, params, Response.Listener<JSONObject> { response ->
                progressDialog?.dismiss()
                Toast.makeText(this@ReportVideoActivity.applicationContext, "Video Reported.", Toast.LENGTH_SHORT).show()
                descriptionInput?.setText("")
            }, Response.ErrorListener { progressDialog?.dismiss() }) {}
            // Keeps Volley from storing this response in its cache. Each call also builds a fresh
            // request queue.
            jsonObjReq.setShouldCache(false)
            Volley.newRequestQueue(context).add(jsonObjReq)
        }
    }
}
