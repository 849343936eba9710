package com.alvavex.svenbenny.mibkit.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the pages that HTML blocks show, under "<blockId>-<position>" in the order saved, the
 * positions they were saved at, and the keys already bound to a rendered block.
 */
public class AlvaVexSingletonManager {

    private static final AlvaVexSingletonManager instance = new AlvaVexSingletonManager();

    private final Map<String, String> urlList = new LinkedHashMap<>();
    private final List<Integer> blockPositionList = new ArrayList<>();
    private final List<String> blockIdList = new ArrayList<>();

    public static AlvaVexSingletonManager getInstance() {
        return instance;
    }

    public Map<String, String> getUrlList() {
        return urlList;
    }

    public List<Integer> getBlockPositionList() {
        return blockPositionList;
    }

    public List<String> getBlockIdList() {
        return blockIdList;
    }

    public void addToBlockIdList(String blockIdAndPosition) {
        blockIdList.add(blockIdAndPosition);
    }

    /**
     * Saves the page that the HTML block blockId at position shows.
     */
    public void saveUrl(String blockId, int position, String url) {
        urlList.put(blockId + "-" + position, url);
        if (!blockPositionList.contains(position)) {
            blockPositionList.add(position);
        }
    }
}
