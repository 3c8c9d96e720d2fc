/*
 * Turns a JSON stream into rows: readRow pulls tokens from a lenient Gson JsonReader and fills a
 * LinkedHashMap, nesting child maps for objects and lists for arrays, until an object or array
 * closes back at the document root ($). A PathStack mirrors the reader's position as an
 * underscore-joined field path. That path decides what lies under the base path and gives the keys
 * of rowTypes, the per-row map of scalar token types. Subtrees whose paths were registered with
 * addWholeObjectPath are captured through JsonBufferUtil stacks as JSON text instead.
 * parseMetaColumns consumes the whole stream to infer column types and lengths, and
 * trimMetaColumns strips a chosen prefix from the result.
 */
package com.lanmeren.util;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.lanmeren.dm.core.DMMetaColumn;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;

public class JsonExtractor extends DataExtrator {

    /**
     * Paths whose subtree is kept as one JSON text value rather than split into fields; entries
     * are compared with the reader path after JsonBufferUtil.removeArrayPathname has removed its
     * array parts.
     */
    private java.util.Set<String> setOfWholeObjectPath = new HashSet<String>();
    /* Set when the document root is an array; the end of that root array then ends the data
     * (readRow returns null), otherwise the data ends at END_DOCUMENT.
     */
    private boolean bArrayBase = false;

    // source stream
    private JsonReader reader;
    // the parsing stack
    private PathStack path;


    /**
     * The base path has its dots turned into underscores so it can be compared with PathStack
     * strings; for example "data.items" becomes "data_items". An empty base path leaves PathStack
     * without a base, so every token matches.
     */
    public JsonExtractor(InputStreamReader in, String basePath) {
        reader = new JsonReader(in);
        // Lenient mode lets the reader accept several top-level values one after another, and each
        // of them can then produce its own row.
        reader.setLenient(true);
        path = new PathStack(basePath.replace('.', '_'));
    }

    /**
     * Decodes the stream as UTF-8 before handing it to the reader-based constructor.
     */
    public JsonExtractor(InputStream in, String basePath) throws UnsupportedEncodingException {
        this(new InputStreamReader(in, "UTF-8"), basePath);
    }

    @Override
     public void close() throws IOException {
        reader.close();
    }

    /**
     * Must be called before the matching tokens are read, because readRow checks this set only
     * when an array or object opens.
     */
    public void addWholeObjectPath(String p) {
        setOfWholeObjectPath.add(p);
    }

    /**
     * Reads every remaining row and keeps one column per distinct row key, in order of first
     * appearance. The type is set from the first token seen, and maxLength is widened by later
     * rows. The caller's list is filled with the candidate base paths found along the way.
     */
    public java.util.List<DMMetaColumn> parseMetaColumns(java.util.List<String> possibleBasePath) throws IOException {
        java.util.Map<String, DMMetaColumn> map = new java.util.LinkedHashMap<String, DMMetaColumn>();
        java.util.Set<String> prefix = new java.util.LinkedHashSet<String>();
        prefix.add("");
        // Replaces the path stack with one that has no base, so every token is collected; any base
        // path given to the constructor no longer applies to later readRow calls.
        path = new PathStack("");
        java.util.Map<String, Object> row = null;
        while ((row = readRow()) != null) {
            if (row.isEmpty()) {
                continue;
            }
            for (String name : row.keySet()) {
                Object value = row.get(name);
                // Only names with an underscore after the first character add a prefix, cut at the
                // last underscore; "a_b_c" adds "a_b", while "_x" adds nothing. The empty prefix
                // is always present.
                if ((name.indexOf('_') > 0)) {
                    prefix.add(name.substring(0, name.lastIndexOf('_')));
                }
                // rowTypes is keyed by the local path string while row is keyed by field name, so
                // for keys such as nested maps or "name#" array values the lookup finds no token,
                // and the new column gets only its name.
                JsonToken token = rowTypes.get(name);
                DMMetaColumn column = map.get(name);
                if (column == null) {
                    column = new DMMetaColumn();
                    map.put(name, column);
                    column.setColumnName(name);
                    if (token == JsonToken.NULL || token == JsonToken.STRING) {
                        column.setDBType("text");
                        column.setType(0);
                        column.setMinLength(0);
                        // String concatenation turns a null value into "null", so a JSON null
                        // starts the column at length 4.
                        column.setMaxLength(((String) ("" + value)).length());
                    } else if (token == JsonToken.BOOLEAN) {
                        column.setDBType("boolean");
                        column.setType(0);
                        column.setMinLength(0);
                        // Five is the length of "false", the longest boolean text.
                        column.setMaxLength(5);
                    } else if (token == JsonToken.NUMBER) {
                        column.setDBType("numeric");
                        column.setType(5);
                        column.setMinLength(0);
                        // Numbers are kept as their source text (readRow uses nextString), so
                        // "12.50" gives length 5.
                        column.setMaxLength(((String) ("" + value)).length());
                    }
                } else {
                    if (token == JsonToken.NULL || token == JsonToken.STRING) {
                        column.setMaxLength(Math.max(column.getMaxLength(), ((String) ("" + value)).length()));
                    } else if (token == JsonToken.BOOLEAN) {
                        column.setMaxLength(5);
                    } else if (token == JsonToken.NUMBER) {
                        column.setMaxLength(Math.max(column.getMaxLength(), ((String) ("" + value)).length()));
                    }

                }
            }
        }
        // possibleBasePath is an output parameter: its old contents are dropped and replaced by
        // the collected prefixes, sorted, so "" comes first.
        possibleBasePath.clear();
        possibleBasePath.addAll(prefix);
        java.util.Collections.sort(possibleBasePath);
        return new java.util.LinkedList<>(map.values());
    }

    /**
     * Keeps only the columns under basePath and returns copies with the prefix removed, leaving
     * the input list unchanged. For example, with basePath "data" the prefix becomes "data_":
     * "data_id" turns into "id", while "data" and "database_x" are dropped.
     */
    public java.util.List<DMMetaColumn> trimMetaColumns(String basePath, java.util.List<DMMetaColumn> columns) {
        if (!basePath.endsWith("_")) {
            basePath = basePath + "_";
        }
        java.util.List<DMMetaColumn> ret = new java.util.LinkedList<DMMetaColumn>();
        for (DMMetaColumn column : columns) {
            if (column.getColumnName().startsWith(basePath)) {
                DMMetaColumn newCol = new DMMetaColumn();
                newCol.setColumnName(column.getColumnName().substring(basePath.length()));
                newCol.setDBType(column.getDBType());
                newCol.setType(column.getType());
                newCol.setMaxLength(column.getMaxLength());
                newCol.setMinLength(column.getMinLength());
                ret.add(newCol);
            }
        }
        return ret;
    }

    /**
     * Returns the types map of the latest readRow call; each call replaces the map, and the value
     * is null before the first call.
     */
    public java.util.Map<String, com.google.gson.stream.JsonToken> getTypes() {
        return rowTypes;
    }

    /**
     * Local path string (relative to the base) of each scalar or captured whole object read in the
     * current row, mapped to its token type.
     */
    private java.util.Map<String, com.google.gson.stream.JsonToken> rowTypes;

    @Override
     public java.util.Map<String, Object> readRow() throws java.io.IOException {
        java.util.Map<String, Object> row = new java.util.LinkedHashMap<String, Object>();
        rowTypes = new java.util.LinkedHashMap<String, com.google.gson.stream.JsonToken>();
        java.util.Map<String, Object> childObj = null;
        // Parallel stacks for open arrays (list, field name, path depth) and open objects (map,
        // field name, path depth), plus the stack of active whole-object capture buffers.
        final java.util.Stack<java.util.List<java.util.Map<String, Object>>> stackArrayObj = new java.util.Stack<java.util.List<java.util.Map<String, Object>>>();
        final java.util.Stack<String> stackArrayName = new java.util.Stack<String>();
        final java.util.Stack<Integer> stackArrayDeep = new java.util.Stack<Integer>();
        final java.util.Stack<java.util.Map<String, Object>> stackStructObj = new java.util.Stack<java.util.Map<String, Object>>();
        final java.util.Stack<String> stackStructName = new java.util.Stack<String>();
        final java.util.Stack<Integer> stackStructDeep = new java.util.Stack<Integer>();
        final java.util.Stack<com.lanmeren.util.JsonBufferUtil> stackJsonBuf = new java.util.Stack<com.lanmeren.util.JsonBufferUtil>();
        String pathname = "";
        String pname = "";
        String name = null;
        Object value = null;
        // Rows are built from a fresh path stack each call; only bArrayBase carries over between
        // calls.
        path.clear();
        com.google.gson.stream.JsonToken token;
        while (true) {
            token = reader.peek();
            switch (token) {
                case BEGIN_ARRAY:
                    pathname = reader.getPath();
                    reader.beginArray();
                    // A root-level array only marks that the data ends when this array ends; its
                    // elements are then read as separate rows.
                    if ("$".equals(pathname)) {
                        bArrayBase = true;
                        name = "";
                        continue;
                    }
                    // A matched array opens a whole-object capture if its path is registered. Each
                    // open buffer receives the bracket, so nested captures stay balanced.
                    if (path.isMatch()) {
                        pname = com.lanmeren.util.JsonBufferUtil.removeArrayPathname(pathname);

                        // whole JSON string in a field test
                        boolean bWholeObject = false;
                        if (setOfWholeObjectPath.contains(pname)) {
                            com.lanmeren.util.JsonBufferUtil jb = new com.lanmeren.util.JsonBufferUtil(pname);
                            stackJsonBuf.push(jb);
                            bWholeObject = true;
                        }
                        if (!stackJsonBuf.isEmpty()) {
                            com.lanmeren.util.JsonBufferUtil.beginArray(stackJsonBuf);
                        }
                        // Pushes the index entry for the array's elements; incIndex advances it as
                        // each object element closes.
                        path.push(0);
                        // For a captured array no list is built. Otherwise the list is attached
                        // under the current field name to the innermost open object, or to the row
                        // itself.
                        if (bWholeObject == false) {
                            java.util.List<java.util.Map<String, Object>> childArray = new java.util.ArrayList<java.util.Map<String, Object>>();
                            stackArrayObj.push(childArray);
                            stackArrayName.push(name);
                            stackArrayDeep.push(path.deep());
                            if (stackStructObj.empty()) {
                                row.put(name, childArray);
                            } else {
                                stackStructObj.peek().put(name, childArray);
                            }
                        }
                        // An empty name marks being directly inside an array, which sends scalar
                        // tokens to the array-element branch.
                        name = "";
                    } else {
                        // Unmatched arrays still push an entry, so the later pop at END_ARRAY
                        // stays in step with the reader.
                        path.push(0);
                    }
                    continue;
                case END_ARRAY:
                    reader.endArray();
                    pathname = reader.getPath();
                    // The end of a root array ends the data with null, and the next call sees
                    // END_DOCUMENT. Any other close back to $ ends the current row.
                    if ("$".equals(pathname) && bArrayBase) {
                        return null;
                    } else if ("$".equals(pathname)) {
                        return row;
                    }
                    if (path.isMatch()) {
                        pname = com.lanmeren.util.JsonBufferUtil.removeArrayPathname(pathname);
                        // The bracket is forwarded first. If the top buffer belongs to this array,
                        // its full text becomes a row value under the buffer's column name.
                        if (!stackJsonBuf.isEmpty()) {
                            com.lanmeren.util.JsonBufferUtil.endArray(stackJsonBuf);
                            if (stackJsonBuf.peek().isMatchPath(pname)) {
                                // whole JSON string in a field test
                                com.lanmeren.util.JsonBufferUtil jb = stackJsonBuf.pop();
                                jb.close();
                                String text = jb.getString();
                                row.put(jb.getDMColumnPathName(), text);
                            } else {
                                // Otherwise the open list is finished while a capture is still
                                // active, and its joined scalar elements are stored under the
                                // plain field name.
                                java.util.List<java.util.Map<String, Object>> childArray = stackArrayObj.pop();
                                name = stackArrayName.pop();
                                String arrayValue = getArrayPureValue(childArray);
                                if (!arrayValue.equals("")) {
                                    row.put(name, arrayValue);
                                }
                                int deepArray = stackArrayDeep.pop();
                            }
                        } else {
                            // Without capture, the comma-joined scalar elements are added under
                            // the field name plus "#". For example "tags":["a","b"] gives "tags#"
                            // = "a,b" next to the list itself under "tags" (when no object is
                            // open). An array that holds only objects adds no "#" entry.
                            java.util.List<java.util.Map<String, Object>> childArray = stackArrayObj.pop();
                            name = stackArrayName.pop();

                            String arrayValue = getArrayPureValue(childArray);
                            if (!arrayValue.equals("")) {
                                row.put(name + "#", arrayValue);
                            }
                            int deepArray = stackArrayDeep.pop();
                        }
                        // For matched arrays, the index entry is removed only when the path string
                        // is strictly longer than the base path, or is non-empty when there is no
                        // base.
                        if (path.isMatchAndLonger()) {
                            path.pop();
                        }
                    } else {
                        path.pop();
                    }
                    continue;
                case BEGIN_OBJECT:
                    pathname = reader.getPath();
                    reader.beginObject();
                    // The document's root object only opens a nameless level in the path.
                    if ("$".equals(pathname)) {
                        path.push(null);
                        continue;
                    }
                    if (com.lanmeren.util.JsonBufferUtil.hasArrayInPath(pathname)) {
                        pname = com.lanmeren.util.JsonBufferUtil.removeArrayPathname(pathname);

                    } else {
                        pname = pathname;
                    }
                    // whole JSON string test
                    if ("$".equals(pname)) {
                        path.push(null);
                        continue;
                    }
                    if (path.isMatch()) {
                        if (setOfWholeObjectPath.contains(pname)) {
                            com.lanmeren.util.JsonBufferUtil jb = new com.lanmeren.util.JsonBufferUtil(pname);
                            stackJsonBuf.push(jb);
                        }
                        if (!stackJsonBuf.isEmpty()) {
                            com.lanmeren.util.JsonBufferUtil.beginObject(stackJsonBuf);
                        }
                        // No field name has been read yet in this call, so the object is handled
                        // as a row root rather than as a child.
                        if (name == null) {
                            path.push(null);
                            continue; // root node
                        }
                        boolean bArray = false;
                        // An object that is an array element (its reader path ends with an index)
                        // is appended to the innermost open list.
                        if (!stackArrayObj.empty() && com.lanmeren.util.JsonBufferUtil.isPathEndWithArray(pathname)) {
                            bArray = true;
                        } else {
                            bArray = false;
                        }
                        if (bArray) {
                            childObj = new java.util.LinkedHashMap<String, Object>();
                            stackArrayObj.peek().add(childObj);
                            if (path.deep() != stackArrayDeep.peek()) {
                                // nested
                            }
                        } else {
                            childObj = new java.util.LinkedHashMap<String, Object>();
                            // A named child goes into the open object map only if that map sits
                            // exactly one path level above. For example, in {"a":{"b":{}}} map "a"
                            // is pushed at depth 1 and "b" opens at depth 2, so "b" lands inside
                            // "a"; otherwise it goes into the row.
                            if (!stackStructObj.empty() && stackStructDeep.peek() == (path.deep() - 1)) {

                                stackStructObj.peek().put(name, childObj);

                            } else {

                                row.put(name, childObj);
                            }
                        }
                        // Pushes the new map so that its fields and children land in it until the
                        // matching END_OBJECT.
                        stackStructObj.push(childObj);
                        stackStructName.add(name);
                        stackStructDeep.add(path.deep());
                    }
                    // Every object, matched or not, pushes a nameless level that the next NAME
                    // renames and END_OBJECT pops.
                    path.push(null);
                    continue;
                case END_OBJECT:
                    reader.endObject();
                    pathname = reader.getPath();
                    pname = pathname;
                    // Closing back to $ (after array parts are removed) ends the row, whether the
                    // object was the root object or an element of a root array.
                    if (com.lanmeren.util.JsonBufferUtil.hasArrayInPath(pathname)) {
                        pname = com.lanmeren.util.JsonBufferUtil.removeArrayPathname(pathname);
                        if ("$".equals(pname)) {
                            return row;
                        }
                    } else if ("$".equals(pname)) {
                        return row;
                    }
                    if (path.isMatch()) {
                        // Pops the closed map and restores name to the field it was stored under,
                        // so array handling after it sees the right name.
                        if (!stackStructObj.empty()) {

                            name = stackStructName.pop();
                            stackStructObj.pop();
                            stackStructDeep.pop();

                        }
                        // When the closed object was an array element, the index entry under it is
                        // advanced, so the next element's fields get paths such as "items_1_id"
                        // after "items_0_id".
                        if (path.isParentArray()) {
                            if (!stackArrayObj.empty()) {
                                path.incIndex();
                            }
                        }
                        if (!stackJsonBuf.isEmpty()) {
                            com.lanmeren.util.JsonBufferUtil.endObject(stackJsonBuf);
                            // When the top buffer belongs to this object, its text is typed STRING
                            // under the local path. It is stored in the row under the buffer's
                            // column name, or in the enclosing open map under its last path name.
                            if (stackJsonBuf.peek().isMatchPath(pname)) {
                                // whole JSON string test
                                com.lanmeren.util.JsonBufferUtil jb = stackJsonBuf.pop();
                                jb.close();
                                String text = jb.getString();
                                String key = path.getLocalString();
                                rowTypes.put(key, JsonToken.STRING);
                                if (stackStructObj.empty()) {
                                    row.put(jb.getDMColumnPathName(), text);
                                } else {
                                    String lastpath = jb.getLastPathName();
                                    stackStructObj.peek().put(lastpath, text);
                                }
                            }
                        }
                        // Drops the object's own level so the path matches the parent again.
                        path.pop();
                    } else {
                        path.pop();
                    }
                    continue;
                case NAME:
                    name = reader.nextName();
                    // Replaces the current object level's entry with the field name, so pathString
                    // names the field the next value belongs to.
                    path.rename(name);
                    if (!stackJsonBuf.isEmpty()) {
                        com.lanmeren.util.JsonBufferUtil.name(stackJsonBuf, name);
                    }
                    continue;
                case STRING:
                    // Inside an active capture the value only goes to the buffers; otherwise it is
                    // stored as a field or as an array element.
                    value = reader.nextString();
                    // whole JSON string
                    if (path.isMatch()) {
                        if (!stackJsonBuf.isEmpty()) {
                            com.lanmeren.util.JsonBufferUtil.value(stackJsonBuf, value.toString());
                        } else if (path.isMatch()) {
                            // Because && binds tighter than ||, this holds for any named field, or
                            // whenever no array is open.
                            if (name != null && !name.equals("") || stackArrayObj.isEmpty()) {

                                String key = path.getLocalString();
                                String fullKey = path.getPathString();
                                rowTypes.put(key, token);
                                if (stackStructObj.empty()) {
                                    row.put(name, value);
                                } else {
                                    stackStructObj.peek().put(name, value);
                                }
                            } else {

                                // A nameless value inside an open array is wrapped under the ""
                                // key, which getArrayPureValue later collects.
                                java.util.List<java.util.Map<String, Object>> arrayObj = stackArrayObj.peek();

                                if (arrayObj != null) {
                                    java.util.Map<String, Object> m = new java.util.HashMap<String, Object>();
                                    m.put("", value);
                                    arrayObj.add(m);
                                }

                            }
                        }
                    }
                    continue;
                case NUMBER:
                    // Numbers are read as text so their exact digits are kept, for example "1.50"
                    // stays "1.50", and buffers receive them through jsonValue rather than value.
                    value = reader.nextString();
                    // whole JSON string
                    if (path.isMatch()) {
                        if (!stackJsonBuf.isEmpty()) {
                            com.lanmeren.util.JsonBufferUtil.jsonValue(stackJsonBuf, value.toString());
                        } else if (path.isMatch()) {
                            if (name != null && !name.equals("") || stackArrayObj.isEmpty()) {

                                String key = path.getLocalString();
                                rowTypes.put(key, token);
                                if (stackStructObj.empty()) {
                                    row.put(name, value);
                                } else {
                                    stackStructObj.peek().put(name, value);
                                }
                            } else {

                                java.util.List<java.util.Map<String, Object>> arrayObj = stackArrayObj.peek();

                                if (arrayObj != null) {
                                    java.util.Map<String, Object> m = new java.util.HashMap<String, Object>();
                                    m.put("", value);
                                    arrayObj.add(m);
                                }
                            }
                        }
                    }

                    continue;
                case BOOLEAN:
                    // Booleans have no array-element branch: they are always stored under the
                    // current name, which is "" right after an array opens.
                    value = reader.nextBoolean();
                    // whole JSON string
                    if (path.isMatch()) {
                        if (!stackJsonBuf.isEmpty()) {
                            com.lanmeren.util.JsonBufferUtil.value(stackJsonBuf, (Boolean) value);
                        } else if (path.isMatch()) {

                            String key = path.getLocalString();
                            rowTypes.put(key, token);
                            if (stackStructObj.empty()) {
                                row.put(name, value);
                            } else {
                                stackStructObj.peek().put(name, value);
                            }
                        }
                    }
                    continue;
                case NULL:
                    // A JSON null is stored as a key whose map value is null, typed NULL.
                    value = null;
                    reader.nextNull();
                    // whole JSON string
                    if (path.isMatch()) {
                        if (!stackJsonBuf.isEmpty()) {
                            com.lanmeren.util.JsonBufferUtil.nullValue(stackJsonBuf);
                        } else if (path.isMatch()) {
                            String key = path.getLocalString();
                            rowTypes.put(key, token);
                            if (stackStructObj.empty()) {
                                row.put(name, value);
                            } else {
                                stackStructObj.peek().put(name, value);
                            }
                        }
                    }
                    continue;
                case END_DOCUMENT:
                    // Reaching the end of input returns null, which callers take as the end of the
                    // data.
                    return null;
            }
        }
    }

    /**
     * Joins, in list order and with commas, the values of elements that carry the "" key; object
     * elements lack that key and are skipped. For example, [{"":"a"},{"x":1},{"":"b"}] gives
     * "a,b", and an empty list gives "".
     */
    private String getArrayPureValue(java.util.List<java.util.Map<String, Object>> list) {
        StringBuilder sb = new StringBuilder();
        for (java.util.Map<String, Object> m : list) {
            if (m.containsKey("")) {
                Object value = m.get("");
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(value.toString());
            }

        }
        return sb.toString();
    }

    /**
     * Tracks the reader's position as a list of entries: null for an object level with no field
     * name yet, a String field name, or an Integer array index.
     */
    class PathStack {

        private java.util.List<Object> path = new java.util.LinkedList<Object>();
        /**
         * Cached underscore-joined form of the entries, refreshed only by rename, incIndex and
         * pop.
         */
        private String pathString = "";
        private String basePath;

        /**
         * An empty or null base leaves basePath null, which makes every match test pass.
         */
        public PathStack(String basePath) {
            if (basePath != null && !basePath.isEmpty()) {
                this.basePath = basePath;
            }
        }

        public void clear() {
            path.clear();
        }

        /**
         * Does not refresh pathString; a pushed null or index shows up only after the next rename,
         * incIndex or pop.
         */
        public void push(Object name) {
            path.add(name);
        }

        public void rename(String name) {
            path.set(path.size() - 1, name);
            rebuildPathString();
        }

        /**
         * Assumes the second-to-last entry is an Integer index; for example ["items",0,"id"]
         * becomes ["items",1,"id"], and the string becomes "items_1_id".
         */
        public void incIndex() {
            Integer index = (Integer) path.get(path.size() - 2);
            path.set(path.size() - 2, ++index);
            rebuildPathString();
        }

        /**
         * True when the entry below the current object level is an array index, meaning the
         * current object is an array element.
         */
        public boolean isParentArray() {
            if (path.size() > 1) {
                return path.get(path.size() - 2) instanceof Integer;
            } else {
                return false;
            }
        }

        public boolean isParentObject() {
            return path.get(path.size() - 1) instanceof String;
        }

        public void pop() {
            path.remove(path.size() - 1);
            rebuildPathString();
        }

        public String getPathString() {
            return pathString;
        }

        /**
         * Returns the path relative to the base. With base "data", "data_id" gives "id", while
         * "data" or "other_x" gives "". With no base the full path is returned.
         */
        public String getLocalString() {
            if (basePath == null) {
                return pathString;
            } else {
                if (pathString.startsWith(basePath + "_")) {
                    return pathString.substring(basePath.length() + 1);
                } else {
                    return "";
                }
            }
        }

        /**
         * A plain string prefix test against the cached path string.
         */
        public boolean isMatch() {
            if (basePath == null) {
                return true;
            } else {
                return pathString.startsWith(basePath);
            }
        }

        /**
         * With base "data", "data" gives false and "data_x" gives true.
         */
        public boolean isMatchAndLonger() {
            if (basePath == null) {
                return pathString.length() > 0;
            } else {
                return pathString.length() > basePath.length() && pathString.startsWith(basePath);
            }
        }

        public int deep() {
            return path.size();
        }

        /**
         * With a base, true only when the path string equals it exactly; without one, true when no
         * entries remain.
         */
        public boolean isEndRow() {
            if (basePath == null) {
                return path.isEmpty();
            } else {
                return pathString.equals(basePath);
            }
        }

        public String getMarkString() {
            return isMatch() ? "**" : "";
        }

        /**
         * Joins non-null entries with underscores; for example ["items",2,null] gives "items_2".
         */
        private void rebuildPathString() {
            StringBuilder sb = new StringBuilder();
            if (path.isEmpty()) {
                pathString = sb.toString();
                return;
            }
            for (Object s : path) {
                if (s == null) { // object level without a name yet
                    continue;
                }
                sb.append(s).append("_");
            }
            // Removes the underscore left after the last entry.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            pathString = sb.toString();
        }
    }
}
