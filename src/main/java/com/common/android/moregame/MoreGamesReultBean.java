package com.common.android.moregame;

import java.util.HashMap;

/**
 * Local paths of the downloaded more-games images. IconsPath maps an app's index in the list to its icon.
 */
public class MoreGamesReultBean {

    public String defaultAppIconPath;
    public String buttonImagePath;
    public String smallButtonImagePath;
    public HashMap<Integer, String> IconsPath = new HashMap<>();
}
