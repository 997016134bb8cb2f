/*
 * Decides which main-screen app tiles exist, whether each is shown, enabled or hidden, and which
 * icon, label and label color it uses, from login state, connection state, the connected device's
 * permission and its device type. createMainAppAll builds the tiles, each starting as
 * VISIBLE_ENABLE. updateMainAppUsableStatus then rewrites every tile's status through
 * getMainAppUsableStatus, sortMainApp orders the tiles by a per-device-class sort value, and
 * getMainAppVisibleList drops the tiles marked INVISIBLE. The resource lookups map a type and
 * status to Android drawable, string or color ids. Every MainAppManager method is static and works
 * only on its arguments, except the XUNLEI_PLUGS branches, which also read MainActivity and
 * Global.
 */
package com.priviren.xcloud.services.impl;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Device.DeviceConnectedPermissionType;
import com.priviren.xcloud.domain.Device.DeviceType;
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.services.BaseService;
import com.priviren.xcloud.type.MainAppType;
import com.priviren.xcloud.type.MainAppUsableStatus;
import com.priviren.xcloud.widget.activity.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainAppManager implements BaseService {

	/**
	 * A tile pairs a fixed MainAppType with a status that can change. The constructor is private,
	 * so callers outside this class get tiles only through createMainApp.
	 */
	public static class MainApp extends Domain {
		private static final long serialVersionUID = 1L;

		private MainAppType mainAppType;

		/**
		 * Rewritten in place by updateMainAppUsableStatus, so a list keeps the same MainApp
		 * objects across updates and only their statuses change.
		 */
		private MainAppUsableStatus mainAppUseableStatus;

		private MainApp(MainAppType mainAppType,
						MainAppUsableStatus mainAppUseableStatus) {
			this.mainAppType = mainAppType;
			this.mainAppUseableStatus = mainAppUseableStatus;
		}

		public MainAppType getMainAppType() {
			return this.mainAppType;
		}

		public MainAppUsableStatus getMainAppUseableStatus() {
			return this.mainAppUseableStatus;
		}

		public void setMainAppUseableStatus(
				MainAppUsableStatus mainAppUseableStatus) {
			this.mainAppUseableStatus = mainAppUseableStatus;
		}

		@Override
		public String toString() {
			return "MainApp [mainAppType=" + mainAppType + ", mainAppUseableStatus="
					+ mainAppUseableStatus + "]";
		}

	}

	private static boolean isExist = false;
	
	/**
	 * Builds a new list holding each tile whose status is not INVISIBLE, in input order, and
	 * leaves the input list untouched. A null input gives an empty list, never null.
	 */
	public static final List<MainApp> getMainAppVisibleList(
			List<MainApp> mainAppList) {
		List<MainApp> result = new ArrayList<MainApp>();
		if (mainAppList != null) {
			for (MainApp mainApp : mainAppList) {
				if (mainApp.getMainAppUseableStatus() != MainAppUsableStatus.INVISIBLE) {
					result.add(mainApp);
				}
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Decision table for one tile. For example, XCLOUD_FILE_SHARE with isLogin false and
	 * isConnected true gives INVISIBLE, while logged out and disconnected gives VISIBLE_DISABLE. A
	 * type with no case keeps the initial INVISIBLE. A null mainAppType makes the enum switch
	 * throw NullPointerException.
	 */
	public static final MainAppUsableStatus getMainAppUsableStatus(
			MainAppType mainAppType, boolean isLogin, boolean isConnected,
			DeviceConnectedPermissionType connectedDevicePermissionType,
			DeviceType connectedDeviceType) {
		
		MainAppUsableStatus result = MainAppUsableStatus.INVISIBLE;

		switch (mainAppType) {
			case FILE_TRANSMISSION:
				result = MainAppUsableStatus.VISIBLE_ENABLE;
				break;
			case TAKE_PHOTO_INSTANT:
				if (isConnected) {
					result = MainAppUsableStatus.VISIBLE_ENABLE;
				} else {
					result = MainAppUsableStatus.VISIBLE_DISABLE;
				}
				break;
			case ONLINE_PLAY:
				if (isConnected) {
					result = MainAppUsableStatus.VISIBLE_ENABLE;
				} else {
					result = MainAppUsableStatus.VISIBLE_DISABLE;
				}
				break;
			case XCLOUD_FILE_SHARE:
				if (isLogin) {
					result = MainAppUsableStatus.VISIBLE_ENABLE;
				} else {
					if (isConnected) {
						result = MainAppUsableStatus.INVISIBLE;
					} else {
						result = MainAppUsableStatus.VISIBLE_DISABLE;
					}
				}
				break;
			case AUTO_SYNCHRONIZATION:
				if (isLogin) {
					if (isConnected) {
						// Compared by identity, so any other permission, including null, hides the
						// tile while logged in and connected.
						if (connectedDevicePermissionType == DeviceConnectedPermissionType.TYPE_AUTHENTICATION) {
							result = MainAppUsableStatus.VISIBLE_ENABLE;
						} else {
							result = MainAppUsableStatus.INVISIBLE;
						}
					} else {
						result = MainAppUsableStatus.VISIBLE_DISABLE;
					}
				} else {
					if (isConnected) {
						result = MainAppUsableStatus.INVISIBLE;
					} else {
						result = MainAppUsableStatus.VISIBLE_DISABLE;
					}
				}
				break;
			case DEVICE_ON_OFF:
				if (isLogin) {
					if (isConnected) {
						if (connectedDevicePermissionType == DeviceConnectedPermissionType.TYPE_AUTHENTICATION) {
							result = MainAppUsableStatus.VISIBLE_ENABLE;
						} else {
							result = MainAppUsableStatus.INVISIBLE;
						}
					} else {
						// Here DEVICE_ON_OFF differs from AUTO_SYNCHRONIZATION: logged in but not
						// connected stays enabled instead of becoming VISIBLE_DISABLE.
						result = MainAppUsableStatus.VISIBLE_ENABLE;
					}
				} else {
					if (isConnected) {
						result = MainAppUsableStatus.INVISIBLE;
					} else {
						result = MainAppUsableStatus.VISIBLE_DISABLE;
					}
				}
				break;
			case TRANSMISSION_MANAGER:
				if (isLogin) {
					result = MainAppUsableStatus.VISIBLE_ENABLE;
				} else {
					if (isConnected) {
						result = MainAppUsableStatus.VISIBLE_ENABLE;
					} else {
						result = MainAppUsableStatus.VISIBLE_DISABLE;
					}
				}
				break;
			case XROUTER_MANAGER:
				if (isConnected) {
					// connectedDeviceType is dereferenced only on the connected path. When
					// isConnected is true, callers must pass a non-null device type for
					// XROUTER_MANAGER, VIDEO_SURVEILLANCE, ARIA2_DOWNLOAD and DRAGON_EYE, or this
					// throws NullPointerException.
					if (connectedDeviceType.isRouter()) {
						result = MainAppUsableStatus.VISIBLE_ENABLE;
					} else {
						result = MainAppUsableStatus.INVISIBLE;
					}
				} else {
					result = MainAppUsableStatus.VISIBLE_DISABLE;
				}
				break;
			case VIDEO_SURVEILLANCE:
				if (isConnected) {
					if (connectedDeviceType.isRouter()) {
						result = MainAppUsableStatus.VISIBLE_ENABLE;
					} else {
						result = MainAppUsableStatus.INVISIBLE;
					}
				} else {
					// Unlike XROUTER_MANAGER, this type is hidden rather than disabled when not
					// connected; ARIA2_DOWNLOAD and DRAGON_EYE follow the same pattern.
					result = MainAppUsableStatus.INVISIBLE;
				}
				break;
			case ARIA2_DOWNLOAD:
				if (isConnected) {
					if (connectedDeviceType.isRouter()) {
						result = MainAppUsableStatus.VISIBLE_ENABLE;
					} else {
						result = MainAppUsableStatus.INVISIBLE;
					}
				} else {
					result = MainAppUsableStatus.INVISIBLE;
				}
				break;
			case DLNA_PROJECTION:
				result = MainAppUsableStatus.VISIBLE_ENABLE;
				break;
			case DRAGON_EYE:
				if (isConnected) {
					if (connectedDeviceType.isRouter()) {
						result = MainAppUsableStatus.VISIBLE_ENABLE;
					} else {
						result = MainAppUsableStatus.INVISIBLE;
					}
				} else {
					result = MainAppUsableStatus.INVISIBLE;
				}
				break;
			case ROUTER_MIGRATION:
				result = MainAppUsableStatus.VISIBLE_ENABLE;
				break;
			case XUNLEI_PLUGS:
				// Also needs MainActivity.isXunleiExist(). This type never becomes INVISIBLE: it
				// is either enabled or shown disabled.
				if (isConnected
						 && MainActivity.isXunleiExist()) {
					result = MainAppUsableStatus.VISIBLE_ENABLE;
				} else {
					result = MainAppUsableStatus.VISIBLE_DISABLE;
				}
				break;
		}

		return result;
	}

	/**
	 * For most types, VISIBLE_ENABLE selects the normal drawable, and every other status,
	 * INVISIBLE included, falls through to the disabled drawable. FILE_TRANSMISSION,
	 * DLNA_PROJECTION and ROUTER_MIGRATION ignore the status. A type with no case returns 0. A
	 * null status throws NullPointerException for the types that switch on it.
	 */
	public static final int getMainAppIconResId(MainAppType mainAppType,
			MainAppUsableStatus mainAppUseableStatus) {
		int result = 0;
		switch (mainAppType) {
			case FILE_TRANSMISSION:
				result = R.drawable.main_app_icon_file_transfer_bg;
				break;
			case TAKE_PHOTO_INSTANT:
				switch (mainAppUseableStatus) {
					case VISIBLE_ENABLE:
						result = R.drawable.main_app_icon_take_photo_instant_bg;
						break;
					case VISIBLE_DISABLE:
						result = R.drawable.main_app_icon_take_photo_instant_disabled;
						break;
					default:
						result = R.drawable.main_app_icon_take_photo_instant_disabled;
						break;
				}
				break;
			case ONLINE_PLAY:
				switch (mainAppUseableStatus) {
					case VISIBLE_ENABLE:
						result = R.drawable.main_app_icon_online_play_bg;
						break;
					case VISIBLE_DISABLE:
						result = R.drawable.main_app_icon_online_play_disabled;
						break;
					default:
						result = R.drawable.main_app_icon_online_play_disabled;
						break;
				}
				break;
			case XCLOUD_FILE_SHARE:
				switch (mainAppUseableStatus) {
					case VISIBLE_ENABLE:
						result = R.drawable.main_app_icon_file_share_bg;
						break;
					case VISIBLE_DISABLE:
						result = R.drawable.main_app_icon_file_share_disabled;
						break;
					default:
						result = R.drawable.main_app_icon_file_share_disabled;
						break;
				}
				break;
			case AUTO_SYNCHRONIZATION:
				switch (mainAppUseableStatus) {
					case VISIBLE_ENABLE:
						result = R.drawable.main_app_icon_auto_sync_bg;
						break;
					case VISIBLE_DISABLE:
						result = R.drawable.main_app_icon_auto_sync_disabled;
						break;
					default:
						result = R.drawable.main_app_icon_auto_sync_disabled;
						break;
				}
				break;
			case DEVICE_ON_OFF:
				switch (mainAppUseableStatus) {
					case VISIBLE_ENABLE:
						result = R.drawable.main_app_icon_remote_on_off_device_bg;
						break;
					case VISIBLE_DISABLE:
						result = R.drawable.main_app_icon_remote_on_off_device_disabled;
						break;
					default:
						result = R.drawable.main_app_icon_remote_on_off_device_disabled;
						break;
				}
				break;
			case TRANSMISSION_MANAGER:
				switch (mainAppUseableStatus) {
					case VISIBLE_ENABLE:
						result = R.drawable.main_app_icon_transmission_manager_bg;
						break;
					case VISIBLE_DISABLE:
						result = R.drawable.main_app_icon_transmission_manager_disabled;
						break;
					default:
						result = R.drawable.main_app_icon_transmission_manager_disabled;
						break;
				}
				break;
			case XROUTER_MANAGER:
				switch (mainAppUseableStatus) {
					case VISIBLE_ENABLE:
						result = R.drawable.main_app_icon_xrouter_manager_bg;
						break;
					case VISIBLE_DISABLE:
						result = R.drawable.main_app_icon_xrouter_manager_disabled;
						break;
					default:
						result = R.drawable.main_app_icon_xrouter_manager_disabled;
						break;
				}
				break;
			case VIDEO_SURVEILLANCE:
				switch (mainAppUseableStatus) {
					case VISIBLE_ENABLE:
						result = R.drawable.main_app_icon_video_surveillance_bg;
						break;
					case VISIBLE_DISABLE:
						result = R.drawable.main_app_icon_video_surveillance_disabled;
						break;
					default:
						result = R.drawable.main_app_icon_video_surveillance_disabled;
						break;
				}
				break;
			case ARIA2_DOWNLOAD:
				switch (mainAppUseableStatus) {
					case VISIBLE_ENABLE:
						result = R.drawable.main_app_icon_aria2_download_bg;
						break;
					case VISIBLE_DISABLE:
						result = R.drawable.main_app_icon_aria2_download_disabled;
						break;
					default:
						result = R.drawable.main_app_icon_aria2_download_disabled;
						break;
				}
				break;
			case DLNA_PROJECTION:
				result = R.drawable.main_app_icon_dlna_projection;
				break;
			case DRAGON_EYE:
				switch (mainAppUseableStatus) {
					case VISIBLE_ENABLE:
						result = R.drawable.main_app_icon_dragon_eye_icon_on;
						break;
					case VISIBLE_DISABLE:
						result = R.drawable.main_app_icon_dragon_eye_icon_off;
						break;
					default:
						result = R.drawable.main_app_icon_dragon_eye_icon_off;
						break;
				}
				break;
			case ROUTER_MIGRATION:
				result = R.drawable.tp_router_migration_icon;
				break;
			case XUNLEI_PLUGS:
				// Ignores the status argument and re-reads the connection from Global, so this
				// icon can disagree with a status computed from a different isConnected value
				// passed to getMainAppUsableStatus.
				if (Global.getInstance().isConnected()
						&& MainActivity.isXunleiExist()) {
					result = R.drawable.main_app_icon_xunlei_able;
				} else {
					result = R.drawable.main_app_icon_xunlei_disable;
				}
				break;
		}

		return result;
	}

	/**
	 * Depends only on the type. A type with no case returns 0, so callers should expect that value
	 * only for types added without a label here.
	 */
	public static final int getMainAppLabelResId(MainAppType mainAppType) {
		int result = 0;
		switch (mainAppType) {
		case FILE_TRANSMISSION:
			result = R.string.main_app_app_file_transfer_label;
			break;
		case TAKE_PHOTO_INSTANT:
			result = R.string.main_app_app_take_photo_instant_label;
			break;
		case ONLINE_PLAY:
			result = R.string.main_app_app_online_play_label;
			break;
		case XCLOUD_FILE_SHARE:
			result = R.string.main_app_app_file_share_label;
			break;
		case AUTO_SYNCHRONIZATION:
			result = R.string.main_app_app_auto_sync_label;
			break;
		case DEVICE_ON_OFF:
			result = R.string.main_app_app_remote_on_off_device_label;
			break;
		case TRANSMISSION_MANAGER:
			result = R.string.main_app_app_transmission_manager_label;
			break;
		case XROUTER_MANAGER:
			result = R.string.main_app_app_xrouter_manager_label;
			break;
		case VIDEO_SURVEILLANCE:
			result = R.string.main_app_app_video_surveillance_label;
			break;
		case ARIA2_DOWNLOAD:
			result = R.string.main_app_app_aria2_download_label;
			break;
		case DLNA_PROJECTION:
			result = R.string.main_app_app_dlna_projection_label;
			break;
		case DRAGON_EYE:
			result = R.string.dragon_eye_icon_name;
			break;
		case ROUTER_MIGRATION:
			result = R.string.tp_dragon_copy_lable_text;
			break;
		case XUNLEI_PLUGS:
			result =R.string.xunlei_titlename;
			break;
		}
		return result;
	}

	/**
	 * Only VISIBLE_ENABLE gets the default label color. VISIBLE_DISABLE and INVISIBLE both map to
	 * the disabled color, and null throws NullPointerException from the switch.
	 */
	public static final int getMainAppLabelColorResId(MainAppUsableStatus mainAppUseableStatus) {
		int result;
		switch (mainAppUseableStatus) {
			case VISIBLE_ENABLE:
				result = R.color.main_app_label_default_color;
				break;
			case VISIBLE_DISABLE:
				result = R.color.main_app_label_disabled_color;
				break;
			default:
				result = R.color.main_app_label_disabled_color;
				break;
		}
		return result;
	}

	/**
	 * Sorts the given list in place in ascending sort-value order. The column of sort values used
	 * depends on the connected device class. A null list is ignored.
	 */
	public static final void sortMainApp(List<MainApp> mainAppList,
			boolean isConnected, DeviceType connectedDeviceType) {
		if (mainAppList != null) {
			// 3 means router, 2 NAS, 1 PC, 0 default. It is final so the anonymous comparator can
			// capture it. The checks run in the order router, NAS, PC, so a device value matching
			// several classes is treated as the first match.
			final int sortType;
			if (isConnected && connectedDeviceType != null) {
				if (DeviceType.isRouter(connectedDeviceType.getValue())) {
					sortType = 3;
				} else if (DeviceType.isNAS(connectedDeviceType.getValue())) {
					sortType = 2;
				} else if (DeviceType.isPC(connectedDeviceType.getValue())) {
					sortType = 1;
				} else {
					sortType = 0;
				}
			} else {
				// Disconnected, or connected with a null device type, both fall back to the
				// default ordering.
				sortType = 0;
			}
			// Collections.sort is stable, so tiles with equal sort values keep their current
			// relative order. With router ordering, values 5 and 2 compare as 5 - 2 = 3, so the
			// tile valued 2 is placed first.
			Collections.sort(mainAppList, new Comparator<MainApp>() {
				@Override
				public int compare(MainApp object1, MainApp object2) {
					int result;
					switch (sortType) {
						case 1:
							result = object1.getMainAppType()
									.getSortValuePC()
									- object2.getMainAppType()
											.getSortValuePC();
							break;
						case 2:
							result = object1.getMainAppType()
									.getSortValueNAS()
									- object2.getMainAppType()
											.getSortValueNAS();
							break;
						case 3:
							result = object1.getMainAppType()
									.getSortValueRouter()
									- object2.getMainAppType()
											.getSortValueRouter();
							break;
						default:
							result = object1.getMainAppType()
									.getSortValueDefault()
									- object2.getMainAppType()
											.getSortValueDefault();
							break;
					}
					return result;
				}
			});
		}
	}

	/**
	 * Recomputes every tile's status in place with the same flags, keeping the list order.
	 * getMainAppVisibleList and getMainAppLabelColorResId see the new state only after this runs.
	 * A null list is ignored.
	 */
	public static final void updateMainAppUsableStatus(
			List<MainApp> mainAppList, boolean isLogin, boolean isConnected,
			DeviceConnectedPermissionType connectedDevicePermissionType,
			DeviceType connectedDeviceType) {
		if (mainAppList != null) {
			for (MainApp mainApp : mainAppList) {
				mainApp.setMainAppUseableStatus(getMainAppUsableStatus(mainApp
						.getMainAppType(),
						isLogin, isConnected,
						connectedDevicePermissionType, connectedDeviceType));
			}
		}
	}

	/**
	 * Returns null for a null type. Otherwise the tile starts VISIBLE_ENABLE until
	 * updateMainAppUsableStatus recomputes it.
	 */
	public static final MainApp createMainApp(MainAppType mainAppType) {
		return mainAppType == null ? null : new MainApp(mainAppType,
				MainAppUsableStatus.VISIBLE_ENABLE);
	}

	/**
	 * Creates one tile per enum value, in declaration order, skipping VIDEO_SURVEILLANCE, so that
	 * type never appears in this list even though the status and icon methods handle it. The
	 * result is a mutable ArrayList, which sortMainApp can reorder in place.
	 */
	public static final List<MainApp> createMainAppAll() {
		List<MainApp> result = new ArrayList<MainApp>();
		MainAppType[] mainAppTypes = MainAppType.values();
		for (MainAppType mainAppType : mainAppTypes) {
			if (mainAppType != MainAppType.VIDEO_SURVEILLANCE)
				result.add(createMainApp(mainAppType));
		}
		return result;
	}
}
