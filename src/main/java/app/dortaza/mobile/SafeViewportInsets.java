package app.dortaza.mobile;

final class SafeViewportInsets {
  static final class Padding {
    final int left;
    final int top;
    final int right;
    final int bottom;

    Padding(int left, int top, int right, int bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
    }
  }

  private SafeViewportInsets() {}

  /**
   * Uses, per edge, the larger of the system inset and the keyboard inset (the latter only
   * while the keyboard is visible), never less than zero.
   */
  static Padding calculate(
    int systemLeft,
    int systemTop,
    int systemRight,
    int systemBottom,
    int imeLeft,
    int imeTop,
    int imeRight,
    int imeBottom,
    boolean imeVisible
  ) {
    // A hidden keyboard contributes nothing. For example, with a system bottom of 48 and a
    // keyboard bottom of 800, the result is 800 when the keyboard is visible and 48 when it is
    // hidden.
    return new Padding(
      edge(systemLeft, imeVisible ? imeLeft : 0),
      edge(systemTop, imeVisible ? imeTop : 0),
      edge(systemRight, imeVisible ? imeRight : 0),
      edge(systemBottom, imeVisible ? imeBottom : 0)
    );
  }

  private static int edge(int system, int ime) {
    // Negative inputs clamp to zero.
    return Math.max(0, Math.max(system, ime));
  }
}
