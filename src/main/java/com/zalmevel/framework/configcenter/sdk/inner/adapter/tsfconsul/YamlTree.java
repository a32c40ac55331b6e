/*
 * Rebuilds YAML text from a flat map of dotted keys such as server.port or list[0].name. generate
 * splits each key on dots and passes it to findAndAdd, which reuses sibling nodes by bare name and
 * creates missing ones through YamlNode.autoSet. A segment with a numeric [n] suffix marks a list:
 * scalar items are kept by index, and object items collect the rest of the dotted path as flat
 * field names. format then prints the tree recursively, indenting two spaces per level, and
 * sibling order follows the input map's iteration order.
 */
package com.zalmevel.framework.configcenter.sdk.inner.adapter.tsfconsul;

import com.zalmevel.framework.configcenter.sdk.inner.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

@Slf4j
public class YamlTree {

    /**
     * Wrapper applied by convertValue to values that would otherwise start or end with characters
     * YAML treats specially.
     */
    private static final String VALUE_FORMAT = "'%s'";
    /**
     * A value starting with one of these, or ending with a colon, gets quoted by convertValue.
     */
    private static final String[] START_WITH_ARR = new String[]{"*", "@", "{", "\"", "["};
    private static final String[] END_WITH_ARR = new String[]{":"};

    /**
     * Top-level nodes, in the order their keys were first seen.
     */
    private List<YamlNode> nodes = new ArrayList<>();

    /**
     * Example: {a.b=1, a.c[0]=x} yields node a with child b holding 1 and list c holding x at
     * index 0. StringUtils.split drops empty segments, so a..b is treated the same as a.b.
     */
    public static YamlTree generate(Map<String, String> map){
        YamlTree yamlTree = new YamlTree();
        for(Map.Entry<String, String> entry : map.entrySet()){
            String unParseKey = entry.getKey();
            String[] unParseNodes = StringUtils.split(unParseKey, ".");
            findAndAdd(unParseNodes, yamlTree.getNodes(), convertValue(entry.getValue()));
        }
        return yamlTree;
    }

    /**
     * Turns every inner single quote into a double quote, then wraps the value in single quotes,
     * so {'a'} becomes '{"a"}'. Values with no special first character or trailing colon are
     * returned unchanged.
     */
    private static String convertValue(String value){
        for(String string : START_WITH_ARR){
            if(value.startsWith(string)){
                if(value.contains("'")){
                    value = value.replace("'", "\"");
                }
                return String.format(VALUE_FORMAT, value);
            }
        }
        for(String string : END_WITH_ARR){
            if(value.endsWith(string)){
                if(value.contains("'")){
                    value = value.replace("'", "\"");
                }
                return String.format(VALUE_FORMAT, value);
            }
        }
        return value;
    }

    /**
     * Places one value by its first segment. When no sibling has the same bare name, a new node
     * takes the rest of the path. An existing list node moves to this segment's index and stores
     * the value there. An existing map node is descended into with the remaining segments.
     */
    private static void findAndAdd(String[] unParseNodes, List<YamlNode> nodes, String value){
        // Null marks a used-up path. It is reached when a key ends at a node that already exists
        // as a map, for example a=1 arriving after a.b=2; the value is then only logged, not
        // stored.
        if(Objects.isNull(unParseNodes)){
            log.error("configValue:"+value);
            return;
        }

        Triple<Boolean, Integer, String> triple = Common.getRealKey(unParseNodes[0]);

        String start = triple.getRight();

        String[] nextUnParseNodes = Common.fromNext(unParseNodes);
        YamlNode yamlNode = Common.findYamlNode(nodes, start);

        if(Objects.isNull(yamlNode)){
            yamlNode = new YamlNode();
            yamlNode.setKey(unParseNodes[0]);
            yamlNode.autoSet(nextUnParseNodes, value, yamlNode);
            Common.addTreeNode(nodes, yamlNode);
        }else {
            if(yamlNode.array){
                // Re-setting the key moves the node's index to the current element, so autoSet
                // stores the value under that element. Scalar list items are kept by their index.
                yamlNode.setKey(unParseNodes[0]);
                yamlNode.autoSet(nextUnParseNodes, value, yamlNode);
                // For an existing node this adds nothing, because addTreeNode skips keys already
                // present among the siblings.
                Common.addTreeNode(nodes, yamlNode);
            }else {
                findAndAdd(nextUnParseNodes, yamlNode.getNodes(), value);
            }
        }
    }

    public String format(){
        StringBuilder stringBuilder = new StringBuilder();
        for (YamlNode node : nodes) {
            StringBuilder nodeStringBuilder = new StringBuilder();
            node.format(nodeStringBuilder, 0);
            stringBuilder.append(nodeStringBuilder.toString());
            // Each node's text already ends with a newline, so this leaves a blank line between
            // top-level blocks.
            stringBuilder.append("\n");
        }
        return stringBuilder.toString();
    }

    public List<YamlNode> getNodes() {
        return nodes;
    }

    /**
     * One key in the tree: a list when array is set, otherwise either a scalar holding its value
     * at index 0 or a map of child nodes.
     */
    @Getter
    private static class YamlNode {

        private String key;

        private boolean array;

        /**
         * Write cursor: the index from the last [n] suffix given to setKey. It is 0 on a fresh
         * node and keeps its previous value when a key has no index.
         */
        private int index;

        /**
         * Object list items, at most one per index, each holding the remaining dotted path as flat
         * field names.
         */
        private List<YamlObjectNode> objs = new ArrayList<>();

        /**
         * Scalar items by index; the TreeMap prints them in ascending index order, and a repeated
         * index overwrites the earlier value.
         */
        private Map<Integer, String> values = new TreeMap<>();

        private List<YamlNode> nodes = new ArrayList<>();

        /**
         * Parses the key: tags[3] sets key tags, array true and index 3, while a plain name clears
         * array but keeps the previous index.
         */
        public void setKey(String key) {
            Triple<Boolean, Integer, String> triple = Common.getRealKey(key);
            this.key = triple.getRight();
            array = triple.getLeft();
            if(triple.getMiddle() != null){
                index = triple.getMiddle();
            }
        }

        public void setValue(String value) {
            this.values.put(index, value);
        }

        /**
         * With no keys left, it stores the value at the current index. If last is a list, all
         * remaining keys become one field inside the object at the current index, reusing that
         * object when it exists. Otherwise it creates a child for the first key and recurses with
         * that child as last, so a.b[0].c=v builds a with list b whose object 0 holds c=v.
         */
        public YamlNode autoSet(String[] keys, String value, YamlNode last) {
            if (Objects.isNull(keys)) {
                setValue(value);
                return this;
            }
            String start = keys[0];

            if (Objects.nonNull(last) && last.array) {
                // Example: the remaining keys name and first give the single field name.first
                // inside the item, not a nested map.
                start = Arrays.asList(keys).stream().collect(Collectors.joining("."));
                YamlObjectNode yamlObjectNode = null;
                for (YamlObjectNode obj : objs) {
                    if (obj.getIndex() == index) {
                        yamlObjectNode = obj;
                        break;
                    }
                }
                boolean newObj = false;
                if (Objects.isNull(yamlObjectNode)) {
                    yamlObjectNode = new YamlObjectNode();
                    newObj = true;
                }
                yamlObjectNode.setIndex(index);
                yamlObjectNode.getValue().put(start, value);
                if (newObj) {
                    objs.add(yamlObjectNode);
                }
                return this;
            }

            YamlNode yamlNode = new YamlNode();
            yamlNode.setKey(start);

            YamlNode next = yamlNode.autoSet(Common.fromNext(keys), value, yamlNode);
            // Added without addTreeNode's duplicate check, because this branch only runs under
            // nodes created during the current findAndAdd call.
            nodes.add(next);
            return this;
        }

        private void fixBlank(StringBuilder stringBuilder, int level){
            for(int i = 0; i < level; i++){
                stringBuilder.append("  ");
            }
        }

        /**
         * Prints "key: ", then the content by kind. A list puts each item on its own dash line one
         * level deeper, a scalar puts its value on the same line, and a map prints its children
         * one level deeper. Example: list tags with values a and b at level 0 prints "tags: ",
         * then "  - a" and "  - b".
         */
        public void format(StringBuilder stringBuilder, int level){
            fixBlank(stringBuilder, level);
            stringBuilder.append(this.getKey()).append(": ");
            if(this.isArray()){
                stringBuilder.append("\n");
                level++;
                // Object items are printed only when the list holds no scalar items.
                if(CollectionUtils.isEmpty(this.getValues())){

                    List<YamlObjectNode> objs = this.getObjs();
                    // Sorts in place, so items print by index rather than by arrival order.
                    objs.sort(Comparator.comparing(YamlObjectNode::getIndex));

                    for(int i= 0 ; i < objs.size(); i++){
                        fixBlank(stringBuilder, level);
                        stringBuilder.append("- ");

                        Map<String, String> map = objs.get(i).getValue();
                        // The first field shares the dash line; later fields are indented two more
                        // spaces to line up under it. Field order follows HashMap iteration and is
                        // not fixed.
                        int entryIndex = 1;

                        for(Map.Entry<String, String> entry : map.entrySet()){
                            if(entryIndex == 1){
                                stringBuilder.append(entry.getKey()+": "+entry.getValue()).append("\n");
                            }else {
                                fixBlank(stringBuilder, level);
                                stringBuilder.append("  ");
                                stringBuilder.append(entry.getKey()+": "+entry.getValue()).append("\n");
                            }
                            entryIndex++;
                        }
                    }

                }else {
                    for(String value : this.getValues().values()){
                        fixBlank(stringBuilder, level);
                        stringBuilder.append("- ").append(value).append("\n");
                    }
                }
            }else {
                // value
                if(!CollectionUtils.isEmpty(this.getValues())){
                    // Reads index 0, where a node created from a plain key stores its value.
                    stringBuilder.append(this.getValues().get(0)).append("\n");
                }else {
                    stringBuilder.append("\n");
                    List<YamlNode> nodes = this.getNodes();
                    level++;
                    for(YamlNode node : nodes){
                        node.format(stringBuilder, level);
                    }
                }
            }
        }
    }

    /**
     * One object item of a list: its index and its fields, keyed by the remaining dotted path.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    private static class YamlObjectNode {
        private int index;
        private Map<String, String> value = new HashMap<>();
    }

    private static class Common {
        /**
         * Returns the segments after the first, or null when at most one remains. That null is the
         * end-of-path marker that findAndAdd and autoSet check.
         */
        public static String[] fromNext(String[] unParseNodes){
            if(unParseNodes.length > 1) {
                String[] copy = new String[unParseNodes.length - 1];
                for(int i = 1; i < unParseNodes.length; i++){
                    copy[i-1] = unParseNodes[i];
                }
                return copy;
            }
            return null;
        }

        /**
         * Adds the node only if no sibling has the same key, so re-adding an existing list node
         * changes nothing.
         */
        public static void addTreeNode(List<YamlNode> nodes, YamlNode yamlNode){
            boolean contains = false;
            for(YamlNode node : nodes){
                if(node.getKey().equals(yamlNode.getKey())){
                    contains = true;
                    break;
                }
            }
            if(!contains){
                nodes.add(yamlNode);
            }
        }

        /**
         * Splits name[n] into (true, n, name), taking the text between the first [ and the first
         * ]. If that text is not an integer, the key is returned whole and marked as not a list,
         * so tags[x] stays tags[x]. Text after the closing bracket is dropped, and a key without
         * brackets comes back unchanged with a null index.
         */
        public static Triple<Boolean, Integer, String> getRealKey(String key){
            int index = StringUtils.indexOfAny(key, "[", "]");
            if(index >= 0){
                int start = StringUtils.indexOf(key, "[");
                int end = StringUtils.indexOf(key, "]");
                try{
                    int i = Integer.parseInt(StringUtils.substring(key, start + 1, end));
                    key = StringUtils.substring(key, 0, start);
                    return Triple.of(true, i, key);
                }catch (Exception e){
                    return Triple.of(false, null, key);
                }
            }
            return Triple.of(false, null, key);
        }

        /**
         * Compares only the bare name, so tags[1] finds the node that was created from tags[0].
         */
        public static YamlNode findYamlNode(List<YamlNode> nodes, final String key){
            Triple<Boolean, Integer, String> triple = Common.getRealKey(key);

            for(YamlNode node : nodes){
                if(triple.getRight().equals(node.getKey())){
                    return node;
                }
            }
            return null;
        }

    }
}
