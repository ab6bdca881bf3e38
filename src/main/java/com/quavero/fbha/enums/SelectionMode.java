/*
 * Six selection modes; declaration order fixes each constant's ordinal().
 */
package com.quavero.fbha.enums;

public enum SelectionMode
{
  BY_DATE,
		BY_FIRST_TIMESTAMP,
  BY_TIMESTAMP,
  BY_NUMBER_BEGIN,
  SEARCH,
  BY_NUMBER_END
}
