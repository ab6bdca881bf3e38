/*
 * Five named status values; declaration order fixes each constant's ordinal().
 */
package com.quavero.fbha.enums;

public enum PynoTaskStatus
{
  QUEUED,
  DONE,
  READY,
  ERROR,
  RUNNING
}
