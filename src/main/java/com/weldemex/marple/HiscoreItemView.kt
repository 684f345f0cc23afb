/*
 * Shows one row of the hiscore table, with the name as either plain text or an editable field. The
 * constructor inflates the row layout and fills it from XML attributes. A host then calls populate
 * for real values, setColor to recolor the texts, and setEditorVisible to swap the name for its
 * editor. Pressing the keyboard's done action in the editor passes the typed text to
 * onNameEditDone. Hiding the editor clears that listener, so a host must set it after showing the
 * editor.
 */
package com.weldemex.marple

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.game.AttrIds

class HiscoreItemView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    /**
     * Callback for the name editor, invoked with the field's text when the keyboard reports the
     * done action.
     */
    interface NameEditDoneListener {
        fun onNameEntered(name: String)
    }

    var onNameEditDone: NameEditDoneListener? = null

    init {
        inflate(context, R.layout.control_hiscore, this)

        // Indices below are positions in AttrIds.HISCORE_ITEM_VIEW: 0 index, 1 selected, 2 name, 3
        // debt, 4 warning, 5 puzzle, 6 time; each text keeps its fixed default when its attribute
        // is absent.
        val attributes = context.theme.obtainStyledAttributes(attrs, AttrIds.HISCORE_ITEM_VIEW, 0, 0)
        var tmpSelected: Boolean
        var tmpHiscoreIndex: String?
        var tmpHiscoreName: String?
        var tmpHiscorePuzzle: String?
        var tmpHiscoreTime: String?
        var tmpHiscoreDebt: String?
        var tmpHiscoreWarning: String?

        try {
            tmpSelected = attributes.getBoolean(1, false)
            tmpHiscoreIndex = "1."
            if (attributes.hasValue(0)) {
                tmpHiscoreIndex = attributes.getString(0)
            }
            tmpHiscoreName = "Marple"
            if (attributes.hasValue(2)) {
                tmpHiscoreName = attributes.getString(2)
            }
            tmpHiscorePuzzle = "0"
            if (attributes.hasValue(5)) {
                tmpHiscorePuzzle = attributes.getString(5)
            }
            tmpHiscoreTime = "00:00"
            if (attributes.hasValue(6)) {
                tmpHiscoreTime = attributes.getString(6)
            }
            tmpHiscoreDebt = "0"
            if (attributes.hasValue(3)) {
                tmpHiscoreDebt = attributes.getString(3)
            }
            tmpHiscoreWarning = "0"
            if (attributes.hasValue(4)) {
                tmpHiscoreWarning = attributes.getString(4)
            }
        } finally {
            // Recycled in finally so the TypedArray is returned even if reading an attribute
            // throws; nothing reads it afterwards.
            attributes.recycle()
        }

        val txtHiscoreIndex = findViewById<TextView>(R.id.txt_hiscore_index)
        val txtHiscoreName = findViewById<TextView>(R.id.txt_hiscore_name)
        val txtHiscorePuzzle = findViewById<TextView>(R.id.txt_hiscore_puzzle)
        val txtHiscoreTime = findViewById<TextView>(R.id.txt_hiscore_time)
        val txtHiscoreDebt = findViewById<TextView>(R.id.txt_hiscore_hint)
        val txtHiscoreWarning = findViewById<TextView>(R.id.txt_hiscore_warning)

        // A selected row is drawn inverted, white background with black text, until setColor
        // changes the text color.
        if (tmpSelected) {
            setBackgroundColor(Color.WHITE)
            txtHiscoreIndex.setTextColor(Color.BLACK)
            txtHiscoreName.setTextColor(Color.BLACK)
            txtHiscorePuzzle.setTextColor(Color.BLACK)
            txtHiscoreTime.setTextColor(Color.BLACK)
            txtHiscoreDebt.setTextColor(Color.BLACK)
            txtHiscoreWarning.setTextColor(Color.BLACK)
        }

        txtHiscoreIndex.text = tmpHiscoreIndex
        txtHiscoreName.text = tmpHiscoreName
        txtHiscorePuzzle.text = tmpHiscorePuzzle
        txtHiscoreTime.text = tmpHiscoreTime
        txtHiscoreDebt.text = tmpHiscoreDebt
        txtHiscoreWarning.text = tmpHiscoreWarning
    }

    /**
     * Overwrites every text field; the rank gets a trailing dot, so i = 3 shows "3.", and the debt
     * value goes into the view with id txt_hiscore_hint.
     */
    fun populate(i: Int, name: String, puzzle: Int, time: String, debt: Int, warning: Int) {
        val txtHiscoreIndex = findViewById<TextView>(R.id.txt_hiscore_index)
        val txtHiscoreName = findViewById<TextView>(R.id.txt_hiscore_name)
        val txtHiscorePuzzle = findViewById<TextView>(R.id.txt_hiscore_puzzle)
        val txtHiscoreTime = findViewById<TextView>(R.id.txt_hiscore_time)
        val txtHiscoreDebt = findViewById<TextView>(R.id.txt_hiscore_hint)
        val txtHiscoreWarning = findViewById<TextView>(R.id.txt_hiscore_warning)

        txtHiscoreIndex.text = "$i."
        txtHiscoreName.text = name
        txtHiscorePuzzle.text = puzzle.toString()
        txtHiscoreTime.text = time
        txtHiscoreDebt.text = debt.toString()
        txtHiscoreWarning.text = warning.toString()

        // Redraw and relayout because the new texts may differ in width from the old ones.
        invalidate()
        requestLayout()
    }

    fun showNameEditor(context: Context) {
        val editName = findViewById<EditText>(R.id.edit_hiscore_name)

        // Does nothing unless setEditorVisible(true) has made the editor visible.
        if (editName.visibility != View.VISIBLE) {
            return
        }

        val gotFocus = editName.requestFocus()
        // The keyboard is requested only when focus was actually gained, and SHOW_IMPLICIT lets
        // the system decline it.
        if (gotFocus) {
            val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.showSoftInput(editName, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    fun getEditedName(): String {
        val editName = findViewById<EditText>(R.id.edit_hiscore_name)
        return editName.text.toString()
    }

    /**
     * Recolors the editor and all six text views; the background of a selected row is left
     * unchanged.
     */
    fun setColor(color: Int) {
        val editName = findViewById<EditText>(R.id.edit_hiscore_name)
        val txtHiscoreIndex = findViewById<TextView>(R.id.txt_hiscore_index)
        val txtHiscoreName = findViewById<TextView>(R.id.txt_hiscore_name)
        val txtHiscorePuzzle = findViewById<TextView>(R.id.txt_hiscore_puzzle)
        val txtHiscoreTime = findViewById<TextView>(R.id.txt_hiscore_time)
        val txtHiscoreDebt = findViewById<TextView>(R.id.txt_hiscore_hint)
        val txtHiscoreWarning = findViewById<TextView>(R.id.txt_hiscore_warning)

        editName.setTextColor(color)
        txtHiscoreIndex.setTextColor(color)
        txtHiscoreName.setTextColor(color)
        txtHiscorePuzzle.setTextColor(color)
        txtHiscoreTime.setTextColor(color)
        txtHiscoreDebt.setTextColor(color)
        txtHiscoreWarning.setTextColor(color)
    }

    fun setEditorVisible(visible: Boolean) {
        val txtName = findViewById<TextView>(R.id.txt_hiscore_name)
        val editName = findViewById<EditText>(R.id.edit_hiscore_name)

        // Exactly one of the name text and its editor is VISIBLE, the other GONE.
        txtName.visibility = if (visible) View.GONE else View.VISIBLE
        editName.visibility = if (visible) View.VISIBLE else View.GONE

        if (!visible) {
            onNameEditDone = null
        }

        // Installed again on every call, replacing the previous listener; onNameEditDone is read
        // when the action fires, so a listener set later is still reached.
        editName.setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onNameEditDone?.onNameEntered(view.text.toString())
            }
            // Returning false leaves the action unconsumed, so the default done handling, such as
            // hiding the keyboard, still runs.
            false
        }
    }
}
