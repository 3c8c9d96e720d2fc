/*
 * Converts Chinese text between simplified and traditional forms using two lookup tables that are
 * built once. The tables come from tab-separated UTF-8 files in the cfg folder under the working
 * directory. The constructor fills a traditional-to-simplified map and a simplified-to-traditional
 * map, first with single characters and then with multi-character phrases, and each phrase raises
 * the stored maximum phrase length of its leading character. toSimp and toTrad read the maps of
 * the shared instance, so getInstance must have run before either is called.
 */
package com.lanmeren.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ChineseConverter
{
    private static ChineseConverter instance = null ;
    private ConvertMap t2sMap;
    private ConvertMap s2tMap;

    public synchronized static ChineseConverter getInstance() throws IOException {
        if( instance == null ) {
            instance = new ChineseConverter();
        }
        return instance;
    }

    private ChineseConverter() throws IOException {
    	// The fixed directory is used only when the user.dir property is unset; both tables are
    	// read from its cfg subfolder.
    	String cfgDir = System.getProperty("user.dir","C:/JCS/JCSAgent") + "/cfg/";
        String wordTable = cfgDir + "jf_w.txt" ;
        String phraseTable = cfgDir + "jf_p.txt" ;
        t2sMap = new ConvertMap();
        s2tMap = new ConvertMap();
        // Words must load before phrases: putPhrase updates the phrase length stored in an
        // existing word entry, and a later putWord for that character would replace the entry and
        // reset the length to 1.
        try {
            // 初始化简繁字转换
            initWordMapping(wordTable, t2sMap, s2tMap);

            //初始化简繁短语转换
            initPhraseMapping(phraseTable, t2sMap, s2tMap);
        } catch (IOException e) {
            throw e;
        }
    }
    
    /**
     * transform 繁体到简体
     * @param text 待转简体的繁体字符串
     * @return String 转简体后的字符串
     */
    
    public String toSimp(String text) {
        return instance.t2sMap.translate(text, true);
    }

    /**
     * transform 简体到繁体
     * @param text 待转繁体的简体字符串
     * @return String 转繁体后的字符串
     */    
    
    public String toTrad(String text) {
        return instance.s2tMap.translate(text, true);
    }

    private Map<String, String> initWordMapping(String filePath, ConvertMap t2sMap, ConvertMap s2tMap) throws IOException {
        Map<String, String> ret = new HashMap<String, String>();
        BufferedReader reader = null;
        try {
            reader = getReader(filePath);
            String line = null;
            while ((line = reader.readLine()) != null) {
                String[] tokens = line.split("\t");
                if (tokens.length < 2) {
                    continue;
                }
                // A line holds the simplified character, a tab, then one or more traditional
                // characters; only the first traditional one is kept for this direction, e.g.
                // "a\tbc" maps a to b here.
                s2tMap.putWord(tokens[0], tokens[1].substring(0, 1), 1); // 简体转繁体, 取第一个繁体字.
                // Every listed traditional character maps back to the simplified one, so for
                // "a\tbc" both b and c map to a; a traditional character found on several lines
                // keeps the mapping from the last line read, since putWord overwrites.
                for (int i = tokens[1].length() - 1; i >= 0; i--) {
                    t2sMap.putWord(tokens[1].substring(i, i + 1), tokens[0], 1);// 繁体转简体.
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return ret;
    }

    private Map<String, String> initPhraseMapping(String filePath, ConvertMap t2sMap, ConvertMap s2tMap) throws IOException {
        Map<String, String> ret = new HashMap<String, String>();
        BufferedReader reader = null;
        try {
            reader = getReader(filePath);
            String line = null;
            while ((line = reader.readLine()) != null) {
                String[] tokens = line.split("\t");
                if (tokens.length < 2) {
                    continue;
                }
                // Each phrase pair is registered in both directions; putPhrase rejects
                // single-character phrases.
                s2tMap.putPhrase(tokens[0], tokens[1]);
                t2sMap.putPhrase(tokens[1], tokens[0]);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return ret;
    }

    /**
     * Opens the table as UTF-8; a missing file raises FileNotFoundException, which the constructor
     * passes on to getInstance.
     */
    private BufferedReader getReader(String filePath) throws FileNotFoundException {
        String fileEncoding = "utf8";
        File file = new File(filePath);
        BufferedReader br = null;
        try {
            InputStreamReader inputReader = new InputStreamReader(new FileInputStream(file),
                    fileEncoding);
            br = new BufferedReader(inputReader);
        } catch (UnsupportedEncodingException e) {
             e.printStackTrace();
        }

        return br;
    }
}
