/*
 * Round-trips a task's data items through TaskWithData: XML and JSON fixtures with a nested group
 * are loaded, checked item by item, and saved back to be compared with the input. Smaller
 * documents then cover the defaults of a group entry, the id that Remove needs, the replacement of
 * groups by name in updateGroupItems, and how strict and lenient loads treat unknown item types
 * and tags.
 */
package com.renvaro.business.forms.dataitems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.forms.TaskWithData;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** A task's data items, groups and their entries read from XML and JSON and written back. */
@RunWith(RobolectricTestRunner.class)
public class DataItemsTest {
    /**
     * Parts holds one entry with id 0, its own data item, and a nested Sizes group whose entry has
     * no id and the Add action.
     */
    private static final String XML = "<DataItems>"
            + "<DataItem name=\"Note\" type=\"string\">Leak</DataItem>"
            + "<DataItem name=\"Visit\" type=\"time\">14:05:09</DataItem>"
            + "<GroupDataItem name=\"Parts\">"
            + "<ItemGroup action=\"Update\" allowEdit=\"false\" allowRemove=\"true\" id=\"0\" selected=\"true\">"
            + "<DataItem name=\"Part\" type=\"string\">Valve</DataItem>"
            + "<GroupDataItem name=\"Sizes\"><ItemGroup action=\"Add\" allowEdit=\"true\" allowRemove=\"false\" selected=\"false\"/></GroupDataItem>"
            + "</ItemGroup></GroupDataItem></DataItems>";

    /**
     * The outer Parts entry has id 7 and the Remove action; the inner Sizes entry has neither id
     * nor action, so the saved JSON must leave both out to compare equal.
     */
    private static final String JSON = "{\"createdAt\":null,\"formTypeId\":null,\"formTypeName\":\"Chase\",\"userName\":\"alice\","
            + "\"resourceNames\":[\"SiteMap\"],"
            + "\"dataItems\":[{\"name\":\"Note\",\"type\":\"string\",\"value\":\"Leak\"},{\"name\":\"Visit\",\"type\":\"time\",\"value\":\"08:30:00\"}],"
            + "\"groupDataItems\":[{\"name\":\"Parts\",\"itemGroups\":[{\"id\":7,\"allowEdit\":false,\"allowRemove\":true,\"selected\":true,"
            + "\"action\":\"Remove\",\"dataItems\":[{\"name\":\"Part\",\"type\":\"string\",\"value\":\"Valve\"}],"
            + "\"groupDataItems\":[{\"name\":\"Sizes\",\"itemGroups\":[{\"allowEdit\":true,\"allowRemove\":true,\"selected\":false,"
            + "\"dataItems\":[],\"groupDataItems\":[]}]}]}]}]}";

    static Document parse(String xml) throws Exception {
        // The factory's default builder, not namespace-aware, which suffices for these unqualified
        // tags.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    static String text(Document document) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Leaving out the declaration lets a parsed fixture and a built document serialize to
        // comparable text.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return out.toString();
    }

    static JSONObject json(String text) {
        // Reads through the app's own mapper into a JSONObject, the type the load methods take.
        return ApplicationBase.getJSONMapper().readValue(text, JSONObject.class);
    }

    @Test
    public void loadsFromXmlAndSavesTheSameContent() throws Exception {
        TaskWithData data = new TaskWithData();
        // Strict load; the same flag makes an unknown tag fail in
        // unknownTypesAndTagsAreSkippedOrRefused.
        data.loadDataFromXml(parse(XML).getDocumentElement(), true);
        assertEquals("14:05:09", ((TimeDataItem) data.findItem("Visit")).getValueString());
        TaskItemGroup entry = data.findGroup("Parts").getItemGroups().get(0);
        assertEquals(TaskItemGroup.ChangeAction.Update, entry.getAction());
        assertEquals("Add", entry.findGroup("Sizes").getItemGroups().get(0).getAction().name());

        Document out = parse("<DataItems/>");
        data.saveDataItemsToXml(out.getDocumentElement());
        // Both sides go through the same parse and serialize, so only the content must match, not
        // the fixture's exact spelling.
        assertEquals(text(parse(XML)), text(out));
    }

    @Test
    public void loadsFromJsonAndSavesTheSameContent() throws Exception {
        TaskWithData data = TaskWithData.loadFromJsonString(JSON);
        assertEquals(7, data.findGroup("Parts").getItemGroups().get(0).getId());
        ObjectMapper mapper = new ObjectMapper();
        // Compared as Jackson trees, so key order and whitespace do not matter but null values and
        // absent keys do.
        assertEquals(mapper.readTree(JSON), mapper.readTree(data.saveToJsonString()));
    }

    @Test
    public void groupsApplyDefaultsIdRulesAndUpsertByName() throws Exception {
        // An entry with only an id: the flags take their defaults and it has no data items.
        TaskGroupDataItem group = new TaskGroupDataItem();
        group.loadFromJson(json("{\"name\":\"Parts\",\"itemGroups\":[{\"id\":3}]}"));
        TaskItemGroup entry = group.getItemGroups().get(0);
        // An entry given only an id gets allowEdit true, allowRemove true, selected false, action
        // NotApplicable and no data items.
        assertEquals("3 true true false NotApplicable 0", entry.getId() + " " + entry.getAllowEdit() + " "
                + entry.getAllowRemove() + " " + entry.getIsSelected() + " " + entry.getAction() + " " + entry.getDataItemCount());

        TaskItemGroup noId = new TaskItemGroup();
        noId.setAction(TaskItemGroup.ChangeAction.Remove);
        // A Remove entry without an id refuses to save in both formats, with a different exception
        // type for each.
        try {
            noId.saveToJson();
            fail("Remove needs an id");
        } catch (IllegalStateException expected) {
        }
        try {
            noId.saveToXml(parse("<x/>"));
            fail("Remove needs an id");
        } catch (UnsupportedOperationException expected) {
        }

        TaskWithData data = TaskWithData.loadFromJsonString(JSON);
        // Tools is new and Parts already exists; afterwards Tools is first and Parts holds only
        // the entry with id 1, with two groups in all.
        data.updateGroupItems(json("{\"a\":[{\"name\":\"Tools\",\"itemGroups\":[]},{\"name\":\"Parts\",\"itemGroups\":[{\"id\":1}]}]}").optJSONArray("a"));
        assertEquals("Tools", data.getGroups().get(0).getName());
        assertEquals(1, data.findGroup("Parts").getItemGroups().get(0).getId());
        assertEquals(2, data.getGroups().size());
    }

    @Test
    public void unknownTypesAndTagsAreSkippedOrRefused() throws Exception {
        String odd = "<DataItems><DataItem name=\"Photo\" type=\"video\">x</DataItem><Comment/>"
                + "<DataItem name=\"Note\" type=\"string\">ok</DataItem></DataItems>";
        TaskWithData data = new TaskWithData();
        // The lenient load skips the video-typed item and the Comment tag, keeping only Note.
        data.loadDataItems(parse(odd).getDocumentElement());
        assertEquals(1, data.getDataItemCount());
        try {
            // Loading the same document strictly fails, and the message must name the Comment tag.
            data.loadDataFromXml(parse(odd).getDocumentElement(), true);
            fail("strict load refuses <Comment>");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("Comment"));
        }
        try {
            // In JSON a strict load with an unknown item type fails with JSONException.
            data.loadDataFromJson(json("{\"dataItems\":[{\"name\":\"Photo\",\"type\":\"video\"}]}"), true);
            fail("unknown JSON type");
        } catch (JSONException expected) {
        }
    }
}
