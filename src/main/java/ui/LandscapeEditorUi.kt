package ui

import image.ImageData

/** The parts of the landscape editor that the device and the user play: the photo picker and the sky cut-out editor. */
interface LandscapeEditorUi {
    /**
     * Where pickPhoto takes the photo from.
     */
    enum class PhotoSource { GALLERY, CAMERA }

    /**
     * The sky editor's callback reports which of these closed it.
     */
    enum class Action { BACK, DONE }

    /** Lets the user pick a photo; null when the user cancels. */
    fun pickPhoto(source: PhotoSource, format: ImageData.Format, callback: (ImageData?) -> Unit)

    /** Lets the user cut the sky out; the mask is null when the user makes none. */
    fun openSkyCutout(sourceMask: ByteArray, initialMask: ByteArray?, callback: (Action, ByteArray?) -> Unit)
}
