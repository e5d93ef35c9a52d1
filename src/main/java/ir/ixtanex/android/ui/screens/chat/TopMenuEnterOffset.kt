package ir.ixtanex.android.ui.screens.chat

// Maps a size to minus a fifth of it, for use as an offset.
internal object TopMenuEnterOffset : (Int) -> Int {
  /**
   * Unary minus applies before integer division, which truncates toward zero: 100 gives -20, 7
   * gives -1.
   */
  override fun invoke(fullHeight: Int): Int = -fullHeight / 5
}
