package com.quavero.fbha.enums;

/**
 * Four placements: three on the start or end edge, one centred at the top.
 */
public enum FabPosition
{
  BOTTOM_END,
  CENTER_VERTICAL_END,
  CENTER_VERTICAL_START,
  TOP_CENTER
}
