// Stand-in for ElasticViews' ElasticButton, which no registry serves: a plain button.
package com.skydoves.elasticviews

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class ElasticButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs)
