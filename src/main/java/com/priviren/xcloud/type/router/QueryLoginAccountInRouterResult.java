/*
 * Maps integer codes from a login-account query to named results, and getObject turns any unknown
 * code into PARAM_ERROR.
 */
package com.priviren.xcloud.type.router;

public enum QueryLoginAccountInRouterResult
{
  NOT_LOGIN(0), LOGIN_WITH_THIS(1), LOGIN_WITH_OTHER(2), NET_ERROR(-1), PARAM_ERROR(3);

  int value;

  QueryLoginAccountInRouterResult(int value)
  {
    this.value = value;
  }

  public int getValue()
  {
    return value;
  }

  public static QueryLoginAccountInRouterResult getObject(int value)
  {
    QueryLoginAccountInRouterResult result = null;
    for (QueryLoginAccountInRouterResult item : QueryLoginAccountInRouterResult.values())
    {
      if (item.getValue() == value)
      {
        result = item;
        break;
      }
    }
    // Unknown codes, e.g. 5 or -2, become PARAM_ERROR, the same result as code 3.
    if (result == null)
    {
      result = PARAM_ERROR;
    }
    return result;
  }
}
