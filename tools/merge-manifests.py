#!/usr/bin/env python3
"""Run by tools/android-res.sh: the merged manifest that Robolectric reads, as Android's build
makes it: the app's manifest with the components, meta-data and permissions that the libraries'
manifests (target/aar-unpacked/*/AndroidManifest.xml) declare, ${applicationId} filled in."""
import glob, sys
import xml.etree.ElementTree as ET
A = '{http://schemas.android.com/apk/res/android}'
ET.register_namespace('android', A[1:-1])
ET.register_namespace('tools', 'http://schemas.android.com/tools')
app = ET.parse('src/main/AndroidManifest.xml')
root = app.getroot()
package = root.get('package')
application = root.find('application')
names = {(e.tag, e.get(A + 'name')) for e in root.iter()}
for path in sorted(glob.glob('target/aar-unpacked/*/AndroidManifest.xml')):
    lib = ET.parse(path).getroot()
    for perm in lib.findall('uses-permission'):
        if ('uses-permission', perm.get(A + 'name')) not in names:
            root.insert(0, perm)
            names.add(('uses-permission', perm.get(A + 'name')))
    libapp = lib.find('application')
    if libapp is None:
        continue
    for comp in libapp:
        key = (comp.tag, comp.get(A + 'name'))
        if key in names:
            # the same service declared by several libraries: its meta-data add up
            target = next(e for e in application if (e.tag, e.get(A + 'name')) == key)
            target.extend(m for m in comp.findall('meta-data'))
            continue
        names.add(key)
        application.append(comp)
text = ET.tostring(root, encoding='unicode').replace('${applicationId}', package)
open(sys.argv[1], 'w').write('<?xml version="1.0" encoding="utf-8"?>\n' + text)
