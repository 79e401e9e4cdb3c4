package com.belleren.client.android.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date

/**
 * Built by the app only through the factories below; the system rebuilds it with the no-argument
 * constructor. Title, message and buttons live in plain fields and are read when the dialog is
 * created, so the instance is retained across configuration changes.
 */
class ErrorDialogFragment(
        private val bugReport: AutoBugReport? = null
) : DialogFragment() {

    private var title: String = ""
    private var message: CharSequence = ""
    private var positiveButton: ButtonDetails? = null
    private var negativeButton: ButtonDetails? = null

    /**
     * Lambdas compare by identity, so two handlers with the same body are not equal.
     */
    class ButtonDetails(private var title: String, private var handler: ((DialogInterface, Int) -> Unit)?) {
        fun getHandler(): ((DialogInterface, Int) -> Unit)? {
            return handler
        }

        fun getTitle(): String {
            return title
        }

        override fun equals(other: Any?): Boolean {
            return when {
                this === other -> true
                other is ButtonDetails && title == other.title && handler == other.handler -> true
                else -> false
            }
        }

        override fun hashCode(): Int {
            var result = title.hashCode()
            result = result * 31 + (handler?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "ButtonDetails(title=$title, handler=$handler)"
        }


    }

    /**
     * The default throwable is created along with the report, so its stack trace points at the
     * place that built the report.
     */
    class AutoBugReport(
        private val title: String,
            private val body: String = "",
        private val throwable: Throwable = Throwable()
    ) {

        private fun buildBody(context: Context): String {

            // Grab version identification.
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
            // The version code is added only when versionName is null, e.g. "unknown (42)".
            // longVersionCode is used from P on, where versionCode is deprecated.
            val versionNumberString = packageInfo.versionName ?: buildString {
                append("unknown")
                append(
                    when {
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.P -> " (${packageInfo.versionCode})"
                        else -> " (${packageInfo.longVersionCode})"
                    }
                )
            }

            // Grab current date/time.
            val formatString = "yyyy-MM-dd HH:mm:ss z"
            // Local time with a zone abbreviation.
            val timeString = DateFormat.format(formatString, Date())

            // Build a formatted stack trace.
            val stringWriter = StringWriter()
            val printWriter: PrintWriter = PrintWriter(stringWriter)
            throwable.printStackTrace(printWriter)
            val stackTraceString = stringWriter.toString()
            val cleanedStackTraceString = stackTraceString
                .lines()
                .run {
                    // Keeps frames up to and including the last line in this app's package and
                    // drops the callers beneath it. Example: with ten lines and the last match at
                    // index 3, four lines remain. With no match, only the trailing marker is left.
                    val lastClassIndex = indexOfLast { line ->
                        line.contains("com.belleren")
                    }
                    if (lastClassIndex >= 0) {
                        take(lastClassIndex + 1)
                    } else {
                        listOf()
                    }
                }
                .joinToString(separator = "\n", postfix = "\n\t<prior system calls removed>")

            // trimMargin removes everything up to and including each leading "|".
            return """
                |*Feel free to add any comments about what you were doing in the build up to this error.*
                |
                |**Please do not modify anything below this line.**
                |---
                |*Auto bug report from Example Client Android $versionNumberString*
                |*Reported at:* `${timeString}`
                |*Message:*
                |```
                |$body
                |```
                |*Stack Trace:*
                |```
                |$cleanedStackTraceString
                |```
            """.trimMargin()
        }

        fun openIssueInBrowser(context: Context) {
            // Each query value is percent-encoded by the builder. The body is the full report
            // text.
            val uri = Uri.parse("https://github.com/example-org/example-repo/issues/new")
                .buildUpon()
                .appendQueryParameter("labels", "autobug,android")
                .appendQueryParameter("title", "AUTOBUG: ${title}")
                .appendQueryParameter("body", buildBody(context))
                .build()
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Throws ActivityNotFoundException if nothing can open the link. The one caller passes
            // the fragment's activity.
            context.startActivity(intent)
        }

        override fun equals(other: Any?): Boolean {
            return when {
                this === other -> true
                // Throwable does not override equals, so throwables match only when they are the
                // same instance.
                other is AutoBugReport && title == other.title && body == other.body && throwable == other.throwable -> true
                else -> false
            }
        }

        override fun hashCode(): Int {
            var result = title.hashCode()
            result = result * 31 + body.hashCode()
            result = result * 31 + throwable.hashCode()
            return result
        }

        override fun toString(): String {
            return "AutoBugReport(title=$title, body=$body, throwable=$throwable)"
        }
    }

    companion object ErrorDialogFactory {

        /**
         * Create a dialog that shows a "done" button that can have custom on-done behaviour.
         * It will dismiss when the done button is pressed.
         * @param doneText [String] for the done button text.  Default "OK"
         * @param onDone A function that executes just before the dialog is dismissed.
         */
        fun createDoneDialog(doneText: String = "OK", onDone: (() -> Unit)? = null): ErrorDialogFragment {
            // No message is set, so the body stays empty.
            val errorDialog = ErrorDialogFragment()
            errorDialog.setTitle("Something Happened")
            // AlertDialog dismisses itself after a button handler returns, so onDone runs first.
            errorDialog.setPositiveButton(
                ButtonDetails(doneText, handler = {
                    _, _ ->
                    onDone?.invoke()
                })
            )
            return errorDialog
        }

        /**
         * Create a dialog that shows a "Report Error" button that can have custom on-done behaviour.
         * @param bugReport [AutoBugReport] for the auto-bug report to be sent.  Default has no text.
         * @param onReport A function that executes after the dialog opens a bug report
         * @param onCancel A function that executes when the cancel button is pressed
         */
        fun createBugReportDialog(
                bugReport: AutoBugReport = AutoBugReport(""),
                onReport: (() -> Unit)? = null,
                onCancel: (() -> Unit)? = null
            ): ErrorDialogFragment {

            val errorDialog = ErrorDialogFragment(bugReport)
            errorDialog.setTitle("Unexpected Error")
            errorDialog.setMessage("Please consider reporting this as a bug on our issue tracker.")

            errorDialog.setPositiveButton(
                ButtonDetails("Report Error", handler = {
                    _, _ ->
                    errorDialog.bugReport?.let {
                        // Throws IllegalStateException if the fragment is no longer attached to an
                        // activity when the button is pressed.
                        it.openIssueInBrowser(errorDialog.activity ?: error("Activity cannot be null!"))
                    }
                    onReport?.invoke()
                })
            )

            errorDialog.setNegativeButton(
                ButtonDetails("Cancel", handler = {
                    _, _ ->
                    onCancel?.invoke()
                })
            )

            return errorDialog
        }

    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setMessage(message: CharSequence) {
        this.message = message
    }

    fun setPositiveButton(button: ButtonDetails?) {
        this.positiveButton = button
    }

    fun setNegativeButton(button: ButtonDetails?) {
        this.negativeButton = button
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        retainInstance = true
        // A retained instance is not created again, so saved state here means the process died and
        // the fields and button handlers are gone: close the empty copy.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Setup
        isCancelable = false
        val dialogBuilder = AlertDialog.Builder(context)
        val textView = TextView(context)

        // 24dp converted to pixels. At density 2.0 this is 48px.
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 24f, context!!.resources.displayMetrics
        ).toInt()
        textView.setPadding(px,px,px,px)
        // Makes link spans in a Spanned message clickable.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.text = message
        dialogBuilder.setTitle(title)
        dialogBuilder.setView(textView)

        // Set a positive button configuration, if we have one
        positiveButton?.let {
            // A button with no details is left off the dialog.
            dialogBuilder.setPositiveButton(
                it.getTitle(),
                it.getHandler()
            )
        }

        // Set a negative button configuration, if we have one
        negativeButton?.let {
            dialogBuilder.setNegativeButton(
                it.getTitle(),
                it.getHandler()
            )
        }

        return dialogBuilder.create()
    }

    fun getBugReport(): AutoBugReport? {
        return bugReport
    }
}
