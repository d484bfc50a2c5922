// Stand-in for the host's plug-in loader: reads every META-INF/plugin.xml on the class path
// (services, notification groups and extensions) with the JDK's DOM parser.
package com.intellij.ide.plugins;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.net.URL;
import java.util.*;

public final class PluginDescriptors {
  /** One element of a descriptor: its qualified tag name (extensions carry their namespace) and its attributes. */
  public record Entry(String tag, Map<String, String> attributes) {
    public String get(String name) { return attributes.get(name); }
  }

  private static volatile List<Entry> entries;

  private PluginDescriptors() { }

  public static List<Entry> getEntries() {
    if (entries == null) {
      synchronized (PluginDescriptors.class) {
        if (entries == null) entries = load();
      }
    }
    return entries;
  }

  public static List<Entry> getEntries(String tag) {
    return getEntries().stream().filter(e -> e.tag().equals(tag)).toList();
  }

  private static List<Entry> load() {
    List<Entry> result = new ArrayList<>();
    try {
      Enumeration<URL> urls = PluginDescriptors.class.getClassLoader().getResources("META-INF/plugin.xml");
      while (urls.hasMoreElements()) {
        try (InputStream in = urls.nextElement().openStream()) {
          // Tag prefixes are kept and xi:include elements are not expanded, unlike the platform's
          // loader, which follows includes and optional config files.
          Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
          collect(root, "", result);
        }
      }
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot read plugin descriptors", e);
    }
    return List.copyOf(result);
  }

  private static void collect(Element parent, String namespace, List<Entry> result) {
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      if (!(nodes.item(i) instanceof Element element)) continue;
      if (element.getTagName().equals("extensions")) {
        collect(element, element.getAttribute("defaultExtensionNs"), result);
        continue;
      }
      Map<String, String> attributes = new LinkedHashMap<>();
      for (int j = 0; j < element.getAttributes().getLength(); j++) {
        Node a = element.getAttributes().item(j);
        attributes.put(a.getNodeName(), a.getNodeValue());
      }
      String tag = namespace.isEmpty() ? element.getTagName() : namespace + "." + element.getTagName();
      // Child elements of an extension are dropped and only its attributes kept, whereas the
      // platform binds nested elements to the extension bean.
      result.add(new Entry(tag, attributes));
    }
  }
}
