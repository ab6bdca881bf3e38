/*
 * QueryFragment.addMessages maps UP to prepend, DOWN to append, and CENTER to replacing the list.
 */
package com.quavero.fbha.enums;

public enum LoadingDirection
{
  DOWN,
  CENTER,
  UP
}
