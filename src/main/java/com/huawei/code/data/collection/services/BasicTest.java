/*
 * Holds a protected name field and a no-op init method.
 */
package com.huawei.code.data.collection.services;

public class BasicTest {

  protected String name;

  public void init() { }
}
