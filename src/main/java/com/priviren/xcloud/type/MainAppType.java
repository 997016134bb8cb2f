/*
 * Lists the main app features, each with a fixed numeric id and four sort values (default, PC,
 * NAS, router) that order the feature list per device kind. The id only identifies an entry, and
 * getDataTypeByValue maps an id back to its constant; ordering comes from the sort values alone.
 */
package com.priviren.xcloud.type;

public enum MainAppType
{
  // id跟排序无关
  FILE_TRANSMISSION(1, 10, 10, 10, 40),
  TAKE_PHOTO_INSTANT(3, 30, 30, 30, 60),
  ONLINE_PLAY(4, 40, 40, 40, 70),
  XCLOUD_FILE_SHARE(5, 50, 50, 50, 80),
  AUTO_SYNCHRONIZATION(6, 60, 60, 60, 90),
  DEVICE_ON_OFF(7, 70, 70, 70, 110),
  TRANSMISSION_MANAGER(2, 20, 20, 20, 50),
  /**
   * Router sort values diverge from the others: XROUTER_MANAGER has router value 10, the smallest
   * in the list, but 80 in the other three columns.
   */
  XROUTER_MANAGER(8, 80, 80, 80, 10),
  VIDEO_SURVEILLANCE(9, 90, 90, 90, 20),
  ARIA2_DOWNLOAD(10, 100, 100, 100, 30),
  DLNA_PROJECTION(11, 41, 41, 41, 71),
  DRAGON_EYE(12, 42, 42, 42, 12),
  ROUTER_MIGRATION(13, 43, 43, 43, 72), /* 路由器搬家 */
  XUNLEI_PLUGS(14, 51, 51, 51, 81);

  private int id;

  private int sortValueDefault;

  private int sortValuePC;

  private int sortValueNAS;

  private int sortValueRouter;

  private MainAppType(int id, int sortValueDefault, int sortValuePC, int sortValueNAS, int sortValueRouter)
  {
    this.id = id;
    this.sortValueDefault = sortValueDefault;
    this.sortValuePC = sortValuePC;
    this.sortValueNAS = sortValueNAS;
    this.sortValueRouter = sortValueRouter;
  }

  public int getId()
  {
    return id;
  }

  public int getSortValuePC()
  {
    return sortValuePC;
  }

  public int getSortValueNAS()
  {
    return sortValueNAS;
  }

  public int getSortValueRouter()
  {
    return sortValueRouter;
  }

  public int getSortValueDefault()
  {
    return sortValueDefault;
  }

  /**
   * Linear scan over all 14 constants; ids 1 to 14 are each used once, so any other value, such as
   * 0 or 15, returns null.
   */
  public static MainAppType getDataTypeByValue(int value)
  {
    MainAppType result = null;

    for (MainAppType type : MainAppType.values())
    {
      if (type.getId() == value)
      {
        result = type;
        break;
      }
    }
    return result;
  }
}
