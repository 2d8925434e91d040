// Stand-in for the engine library's text field: keeps its text, font and size; draws nothing.
package rs.lib.mp.pixi

class TextField(val font: String, val size: Int) : DisplayObject() {
    private var text = ""

    fun getText(): String = text

    fun setText(value: String) {
        text = value
    }

    override fun describe(): String = super.describe() + " text=\"" + text + "\""
}
