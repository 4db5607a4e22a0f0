#!/usr/bin/env python3
"""Writes the manifest given to aapt and Robolectric: the app's manifest with the <application>
children of each AAR manifest merged in (${applicationId} replaced, tools:node="remove" honoured).
Usage: merge_manifest.py APP_MANIFEST OUT AAR_MANIFEST..."""
import sys
import xml.etree.ElementTree as ET

A = '{http://schemas.android.com/apk/res/android}'
T = '{http://schemas.android.com/tools}'
ET.register_namespace('android', A[1:-1])
ET.register_namespace('tools', T[1:-1])


def load(path, app_id):
    with open(path, encoding='utf-8') as f:
        return ET.fromstring(f.read().replace('${applicationId}', app_id))


def merge(into, node):
    """Adds node's children to into; a child with the same tag and android:name is merged instead."""
    named = {(c.tag, c.get(A + 'name')): c for c in into if c.get(A + 'name')}
    for child in node:
        same = named.get((child.tag, child.get(A + 'name')))
        if same is None:
            into.append(child)
        elif same.get(T + 'node') != 'remove':
            merge(same, child)


def strip(node):
    """Drops the elements marked tools:node="remove" and every tools: attribute."""
    for child in list(node):
        if child.get(T + 'node') == 'remove':
            node.remove(child)
        else:
            strip(child)
    for name in [n for n in node.attrib if n.startswith(T)]:
        del node.attrib[name]


def main(app_path, out, *aar_paths):
    app_id = ET.parse(app_path).getroot().get('package')
    root = load(app_path, app_id)
    app = root.find('application')
    for path in aar_paths:
        lib = load(path, app_id)
        lib_app = lib.find('application')
        if lib_app is None:
            continue
        for e in lib_app.iter():
            if (e.get(A + 'name') or '').startswith('.'):
                e.set(A + 'name', lib.get('package') + e.get(A + 'name'))
        merge(app, lib_app)
    strip(root)
    ET.ElementTree(root).write(out, encoding='utf-8', xml_declaration=True)


if __name__ == '__main__':
    main(*sys.argv[1:])
