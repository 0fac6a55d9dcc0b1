/*
 * Shows a font settings dialog seeded from the settings repository and passes the reader's face
 * and size choices to the hosting activity. show() packs the current face and size into the
 * dialog's arguments, and bindView maps them onto two radio groups. On each change, the dialog
 * writes the new value back into its own arguments. It then posts a task that shows a
 * non-cancelable progress dialog and calls the activity's listener, if the activity implements
 * one. Both dialog fragments create their window not focusable with fullscreen system UI flags,
 * and make it focusable once it is shown.
 */
package com.talbeza.android.sh_jojo.epub

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.view.ContextThemeWrapper
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.BaseDialogFragment
import com.talbeza.android.sh_jojo.common.GenericPublusApplicationActivity
import com.talbeza.android.sh_jojo.common.ProgressDialogFragment
import com.talbeza.android.sh_jojo.common.delegate.ActivityDelegate
import com.talbeza.android.sh_jojo.common.util.showDialogSafely
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.PUBLUSReaderAnalytics.log.ScreenLog

internal class FontSettingsController(
    override val activity: GenericPublusApplicationActivity,
    private val settingRepository: EpubViewerSettingRepository
) : ActivityDelegate {

    /**
     * Lazy, so the string resource is read only when the screen name is first needed for
     * analytics.
     */
    internal val screenName: String by lazy {
        activity.getString(R.string.screen_name_font_setting)
    }

    /**
     * The delegate lifecycle callbacks do nothing here, because the controller keeps no state
     * between show() calls.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
    }

    override fun onRestoreState(savedInstanceState: Bundle?) {
    }

    override fun onDestroy() {
    }

    /**
     * Shows the font dialog with the current settings; the screen start is logged first.
     */
    fun show() {
        ReaderAnalytics.send(ScreenLog.start(screenName))
        // The bundle carries the current font face raw value and font size so the dialog opens
        // with the active settings; null button labels and cancelable=true come before the title
        // and layout.
        val bundle = Bundle()
        bundle.putString(ExtraKey.FONT_FACE.name, settingRepository.fontFace.rawValue)
        bundle.putFloat(ExtraKey.FONT_SIZE.name, settingRepository.fontSize)
        bundle.putString(BaseDialogFragment.KEY_POSITIVE_BUTTON, null)
        bundle.putString(BaseDialogFragment.KEY_NEGATIVE_BUTTON, null)
        bundle.putBoolean(BaseDialogFragment.KEY_CANCELABLE, true)
        val dialog = FontSettingsDialogFragment()
        val title = activity.getString(R.string.epub_viewer_settings_title)
        dialog.arguments = BaseDialogFragment.buildDialogArgs(activity, bundle, title, null, R.layout.dialog_epub_viewer_settings)
        // The dialog is shown under the SETTINGS tag of EpubViewerActivity's fragment tags.
        activity.showDialogSafely(dialog, EpubViewerActivity.FragmentTag.SETTINGS.name)
    }

    /**
     * A blocking spinner shown while a font change is applied, with the same window setup as the
     * settings dialog so that system UI flags stay consistent between the two.
     */
    class SettingsProgressDialogFragment: ProgressDialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = super.onCreateDialog(savedInstanceState)!!
            // The window starts not focusable and gets the fullscreen flags on its decor view.
            // Once it is shown, the show listener clears the flag, and updateViewLayout pushes the
            // changed attributes to the window manager so that the dialog can take input.
            dialog.window!!.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )
            dialog.window!!.decorView.systemUiVisibility = FontSettingsDialogFragment.SYSTEM_UI_VISIBILITY
            dialog.setOnShowListener {
                dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                val windowManager = activity!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                windowManager.updateViewLayout(dialog.window!!.decorView, dialog.window!!.attributes)
            }
            return dialog
        }

        override fun onResume() {
            super.onResume()
            // Re-applies the system UI flags on every resume, not only when the dialog is created.
            dialog!!.window!!.decorView.systemUiVisibility = FontSettingsDialogFragment.SYSTEM_UI_VISIBILITY
        }

        companion object {
            /**
             * The tag under which showProgressDialog adds this fragment to the settings dialog's
             * child fragment manager.
             */
            const val TAG = "SettingsProgressDialogFragment"
        }
    }

    class FontSettingsDialogFragment: BaseDialogFragment() {

        /**
         * Stays null when the activity does not implement the interface; onAttach sets both
         * listeners.
         */
        private var fontFaceListener: OnFontFaceChangedListener? = null
        private var fontSizeListener: OnFontSizeChangedListener? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // The style must be set in onCreate, before onCreateDialog builds the window.
            setStyle(STYLE_NORMAL, R.style.Dialog_EpubViewer_Settings)
        }

        /**
         * The builder uses the same settings style as the custom title view.
         */
        fun createAlertBuilder(): AlertDialog.Builder {
            return AlertDialog.Builder(ContextThemeWrapper(activity, R.style.Dialog_EpubViewer_Settings))
        }

        override fun buildDialog(builder: AlertDialog.Builder, arguments: Bundle): AlertDialog.Builder {
            // The title view is inflated with the themed context so that it matches the dialog
            // style, and its text comes from ARG_TITLE in the arguments.
            val titleView = View.inflate(ContextThemeWrapper(activity, R.style.Dialog_EpubViewer_Settings), R.layout.dialog_epub_viewer_settings_title, null)
            val titleText = titleView.findViewById<TextView>(R.id.title)
            val title = arguments.getString(ARG_TITLE)
            titleText.text = title
            builder.setCustomTitle(titleView)
            return builder
        }

        override fun configureDialog(dialog: Dialog, arguments: Bundle?): Dialog {
            // Replaces the window background with the settings background color.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(requireContext(), R.color.viewer_epub_settings_background)))
            return dialog
        }

        override fun bindView(view: View): View {

            val fontFace = view.findViewById<RadioGroup>(R.id.epub_viewer_settings_fontface)
            // FONT_FACE must be present, because both !! throw otherwise; show() always puts it.
            // Any face other than serif or sans-serif checks the system default button.
            val currentFontFace = EpubViewerSettingRepository.FontFace.fromRawValue(arguments!!.getString(ExtraKey.FONT_FACE.name)!!)
            fontFace.check(
                when (currentFontFace) {
                    EpubViewerSettingRepository.FontFace.SANS_SERIF -> R.id.fontface_sans_serif
                    EpubViewerSettingRepository.FontFace.SERIF -> R.id.fontface_serif
                    else -> R.id.fontface_system_default
                }
            )
            // The listener is registered after the initial check, so seeding the radio group does
            // not fire a change.
            fontFace.setOnCheckedChangeListener { _, checkedId ->
                val newFontFace = fontFaceForCheckedId(checkedId)
                // Writing the pick back into the arguments means a recreated fragment re-seeds
                // with the latest choice.
                arguments!!.putString(ExtraKey.FONT_FACE.name, newFontFace.rawValue)

                // Posting defers the work until after the current check-change handling returns.
                // The progress dialog is shown before the listener is called.
                Handler(Looper.getMainLooper()).post {
                    showProgressDialog()
                    fontFaceListener?.onFontFaceChanged(newFontFace)
                }

            }

            val fontSize = view.findViewById<RadioGroup>(R.id.epub_viewer_settings_fontsize)
            // If FONT_SIZE is absent, getFloat returns 0, which falls into the min bucket.
            val currentFontSize = arguments!!.getFloat(ExtraKey.FONT_SIZE.name)
            fontSize.check(
                when {
                    // A stored size is rounded up to the next preset: 90 checks middle, 110 checks
                    // large, and 150 checks max.
                    currentFontSize <= FONT_SIZE_MIN -> R.id.fontsize_min
                    currentFontSize <= FONT_SIZE_MIDDLE -> R.id.fontsize_middle
                    currentFontSize <= FONT_SIZE_LARGE -> R.id.fontsize_large
                    else -> R.id.fontsize_max
                }
            )
            // An unknown button id maps to FONT_SIZE_MIN.
            fontSize.setOnCheckedChangeListener { _, checkedId ->
                val newFontSize = when (checkedId) {
                    R.id.fontsize_min -> FONT_SIZE_MIN
                    R.id.fontsize_middle -> FONT_SIZE_MIDDLE
                    R.id.fontsize_large -> FONT_SIZE_LARGE
                    R.id.fontsize_max -> FONT_SIZE_MAX
                    else -> FONT_SIZE_MIN
                }
                arguments!!.putFloat(ExtraKey.FONT_SIZE.name, newFontSize)

                Handler(Looper.getMainLooper()).post {
                    showProgressDialog()
                    fontSizeListener?.onFontSizeChanged(newFontSize)
                }
            }

            val close = view.findViewById<View>(R.id.epub_viewer_settings_close)
            close.setOnClickListener {
                // The cancel callback runs first; dismiss follows only if the dialog is still
                // showing afterwards.
                this.onCancel(dialog!!)
                if (dialog!!.isShowing) {
                    dismiss()
                }
            }
            // Once layout has happened, the close button is widened to the full width of the decor
            // view. The listener then removes itself, so this runs only once.
            val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val params = LinearLayout.LayoutParams(dialog!!.window!!.decorView.width, LinearLayout.LayoutParams.WRAP_CONTENT)
                    close.layoutParams = params
                    close.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
            close.viewTreeObserver.addOnGlobalLayoutListener(listener)

            return view
        }

        override fun onAttach(context: Context) {
            super.onAttach(context)

            // The safe cast yields null for an activity without the interface. A change then only
            // updates the arguments and shows the progress dialog.
            fontFaceListener = activity as? OnFontFaceChangedListener
            fontSizeListener = activity as? OnFontSizeChangedListener
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = super.onCreateDialog(savedInstanceState)
            // This is the same not-focusable-until-shown setup as in
            // SettingsProgressDialogFragment.
            dialog.window!!.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )
            dialog.window!!.decorView.systemUiVisibility = SYSTEM_UI_VISIBILITY
            dialog.setOnShowListener {
                dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                val windowManager = activity!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                windowManager.updateViewLayout(dialog.window!!.decorView, dialog.window!!.attributes)
            }
            return dialog
        }

        override fun onResume() {
            super.onResume()
            dialog!!.window!!.decorView.systemUiVisibility = SYSTEM_UI_VISIBILITY
        }

        /**
         * Each call adds a new progress fragment, so two quick changes stack two spinners;
         * dismissProgressDialog closes all of them.
         */
        fun showProgressDialog() {
            val dialogFragment = SettingsProgressDialogFragment()
            val arguments = Bundle()
            // Not cancelable, so the reader cannot dismiss it while the change is applied.
            arguments.putBoolean(ARG_CANCELABLE, false)
            arguments.putString(ARG_MESSAGE, null)
            arguments.putInt(ARG_LAYOUT, R.layout.dialog_progress_centering)
            arguments.putString(ARG_POSITIVE_LABEL, null)
            dialogFragment.arguments = arguments

            dialogFragment.show(childFragmentManager, SettingsProgressDialogFragment.TAG)
        }

        /** Closes the progress dialogs that the changes showed, once the book is laid out again. */
        fun dismissProgressDialog() {
            // Allowing state loss lets the dismissal run even after the fragment's state has been
            // saved.
            childFragmentManager.fragments.filterIsInstance<SettingsProgressDialogFragment>().forEach { it.dismissAllowingStateLoss() }
        }

        private class ShowProgressDialogRunnable(private val owner: FontSettingsDialogFragment): Runnable {
            override fun run() {
                owner.showProgressDialog()
            }
        }

        companion object {
            /**
             * Stable fullscreen layout with the status bar hidden, in sticky immersive mode.
             */
            const val SYSTEM_UI_VISIBILITY =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

            /**
             * 選択されたラジオボタンのIDからフォントを求める
             */
            @JvmStatic
            fun fontFaceForCheckedId(checkedId: Int): EpubViewerSettingRepository.FontFace {
                // Any id other than the serif and sans-serif buttons, including the system default
                // button, yields SYSTEM_DEFAULT.
                return when (checkedId) {
                    R.id.fontface_serif -> EpubViewerSettingRepository.FontFace.SERIF
                    R.id.fontface_sans_serif -> EpubViewerSettingRepository.FontFace.SANS_SERIF
                    else -> EpubViewerSettingRepository.FontFace.SYSTEM_DEFAULT
                }
            }
        }
    }

    /**
     * The constant names serve as Bundle keys for the dialog arguments.
     */
    enum class ExtraKey {
        FONT_FACE,
        FONT_SIZE
    }

    interface OnFontFaceChangedListener {
        /**
         * フォントが変更された時に通知するリスナ
         * @param fontFace 変更後のフォント
         */
        fun onFontFaceChanged(fontFace: EpubViewerSettingRepository.FontFace)
    }

    interface OnFontSizeChangedListener {
        /**
         * フォントサイズが変更された時に通知するリスナ
         * @param fontSize 変更後のフォントサイズ
         */
        fun onFontSizeChanged(fontSize: Float)
    }

    companion object {
        /**
         * There is one preset per size radio button, in ascending order, which the threshold chain
         * in bindView relies on.
         */
        const val FONT_SIZE_MIN = 70.0F
        const val FONT_SIZE_MIDDLE = 100.0F
        const val FONT_SIZE_LARGE = 120.0F
        const val FONT_SIZE_MAX = 140.0F
    }
}
