package com.quavero.fbha.enums;

/**
 * Three placements, each on the start or end edge.
 */
public enum FabPosition
{
  BOTTOM_END,
  CENTER_VERTICAL_END,
  CENTER_VERTICAL_START
}
