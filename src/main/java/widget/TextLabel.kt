package widget

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.TextField

/** A one-line text label; validate() measures it from its text and font size. */
class TextLabel : Container() {
    private lateinit var textField: TextField
    private var width = 0f
    private var height = 0f

    /**
     * Must run before getTextField or validate. The field is lateinit and throws until then.
     */
    fun setup() {
        textField = TextField("sans-serif", 16)
        addChild(textField)
    }

    fun getTextField(): TextField = textField

    fun validate() {
        // An estimate of 0.6 of the size per character and 1.4 of it for the line. Example: 10
        // characters at size 16 give 96 by 22.4.
        width = textField.getText().length * textField.size * 0.6f
        height = textField.size * 1.4f
    }

    fun getWidth(): Float = width

    fun getHeight(): Float = height
}
