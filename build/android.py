#!/usr/bin/env python3
"""Android build steps that Maven has no plug-in for (called by pom.xml in generate-sources).

0. Rewrites the support-library based libraries in target/aar/jetify to androidx (build/Jetify.java).
1. Unpacks every AAR that maven-dependency-plugin copied to target/aar/<scope>, and puts the classes of its
   classes.jar and libs/*.jar into target/classes (main) or target/test-classes (test).
2. Copies each AAR's res/ and rewrites what Debian's aapt (v1, API 29) cannot read.
3. Links src/main/res with the libraries' resources: the app's R (final ids), R.txt and a resources .ap_.
4. Writes an R class for each library package, with the ids aapt gave, so that library code finds its resources.
5. Merges the libraries' manifest entries (components, permissions) into target/AndroidManifest.xml.
6. Writes com/android/tools/test_config.properties for Robolectric's binary resource mode.
7. Writes the AboutLibraries definitions (define_*, library_*_*, license_*_*) of the libraries pom.xml ships, from
   their POMs in the local Maven repository, as the library's build plug-in would.
Usage: android.py <project dir> <build dir> <local Maven repository>
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

BASE, TARGET, M2 = sys.argv[1], sys.argv[2], sys.argv[3]
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
AAR_DIR = os.path.join(TARGET, 'aar')
MANIFEST = os.path.join(BASE, 'src/main/AndroidManifest.xml')
APP_RES = os.path.join(BASE, 'src/main/res')
APP_ASSETS = os.path.join(BASE, 'src/main/assets')
R_SRC = os.path.join(TARGET, 'generated-sources/r')
LIBRARY_RES = os.path.join(TARGET, 'generated-res')
APP_PACKAGE = 'com.telvilix'
ANDROID_NS = '{http://schemas.android.com/apk/res/android}'
MAX_API = 29


def jetify(classes):
    """Jetifies each library in target/aar/jetify: an AAR joins the main ones, a jar's classes go to classes."""
    todo, jars = [], []
    for lib in sorted(glob.glob(os.path.join(AAR_DIR, 'jetify', '*'))):
        name = os.path.basename(lib)
        out = os.path.join(AAR_DIR, 'main' if name.endswith('.aar') else 'jetified', name)
        if not name.endswith('.aar'):
            jars.append(out)
        if not os.path.exists(out) or os.path.getmtime(out) <= os.path.getmtime(lib):
            todo += [lib, out]
    if todo:
        os.makedirs(os.path.join(AAR_DIR, 'jetified'), exist_ok=True)
        cp = os.path.join(AAR_DIR, 'jetifier.cp')
        subprocess.run(['mvn', '-q', '-B', '-f', os.path.join(BASE, 'build', 'jetifier.xml'), 'dependency:build-classpath',
                        '-Dmdep.outputFile=' + cp], check=True)
        subprocess.run(['java', '-cp', open(cp).read().strip(), os.path.join(BASE, 'build', 'Jetify.java')] + todo,
                       check=True)
        for jar in jars:
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.endswith('.class'):
                        z.extract(entry, classes)


def unpack(scope, classes, skip=()):
    """Unzips each AAR of a scope but those named in skip; returns [(name, dir)]."""
    out = []
    for aar in sorted(glob.glob(os.path.join(AAR_DIR, scope, '*.aar'))):
        name = os.path.basename(aar)[:-4]
        if name in skip:
            continue
        dest = os.path.join(AAR_DIR, 'unpacked', name)
        stamp = os.path.join(dest, '.stamp')
        if not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(aar):
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(dest)
            jars = [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs', '*.jar'))
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for entry in z.namelist():
                            if not entry.endswith('/') and entry != 'META-INF/MANIFEST.MF':
                                z.extract(entry, classes)
            open(stamp, 'w').close()
        out.append((name, dest))
    return out


def framework_attrs():
    dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/(\w+):', dump))


KNOWN_ATTRS = None


def too_new(name):
    """True for an android: attribute that the API 29 framework does not have."""
    return name.startswith('android:') and name[8:] not in KNOWN_ATTRS


def qualifier_api(folder):
    m = re.search(r'-v(\d+)$', folder)
    return int(m.group(1)) if m else 0


def patch_res(name, src):
    """Copies an AAR's res/ into build/aar/res/<name> with the rewrites aapt v1 needs."""
    dest = os.path.join(AAR_DIR, 'res', name)
    shutil.rmtree(dest, ignore_errors=True)
    macros = {}
    for path in glob.glob(os.path.join(src, 'values*', '*.xml')):
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding='utf-8').read()):
            macros[m.group(1)] = m.group(2).strip()
    for folder in sorted(os.listdir(src)):
        if qualifier_api(folder) > MAX_API or folder.startswith('navigation'):
            continue
        for fname in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, fname)
            os.makedirs(os.path.join(dest, folder), exist_ok=True)
            if not fname.endswith('.xml'):
                shutil.copy(path, os.path.join(dest, folder, fname))
                continue
            text = open(path, encoding='utf-8').read()
            text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
            if folder.startswith('values'):
                text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
                text = re.sub(r'<id name=', '<item type="id" name=', text)
                text = re.sub(r'<dimen name="([^"]+)">([-\d.]+%)</dimen>',
                              r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
                text = re.sub(r'<attr [^>]*name="android:\w+"[^>]*>',
                              lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
                # framework attributes newer than aapt's API: styleables keep a placeholder of their own
                text = re.sub(r'<attr name="android:(\w+)"\s*/>',
                              lambda m: '<attr name="%s"/>' % m.group(1) if too_new('android:' + m.group(1)) else m.group(0),
                              text)
                text = re.sub(r'<item name="(android:\w+)"[^>]*>[^<]*</item>',
                              lambda m: '' if too_new(m.group(1)) else m.group(0), text)
            else:
                text = re.sub(r'\s(android:\w+)="[^"]*"', lambda m: '' if too_new(m.group(1)) else m.group(0), text)
                text = text.replace('"@id/', '"@+id/')
                if '<aapt:attr' in text:
                    text = move_inline(text, dest, '%s_%s' % (re.sub(r'\W', '_', name.lower()), fname[:-4]))
            with open(os.path.join(dest, folder, fname), 'w', encoding='utf-8') as f:
                f.write(text)
    return dest


AAPT_NS = '{http://schemas.android.com/aapt}'
for prefix, uri in (('android', ANDROID_NS[1:-1]), ('app', 'http://schemas.android.com/apk/res-auto'),
                    ('aapt', AAPT_NS[1:-1]), ('tools', 'http://schemas.android.com/tools')):
    ET.register_namespace(prefix, uri)


def move_inline(text, dest, stem):
    """Moves each inline <aapt:attr> resource into a file of its own and points its parent at it."""
    root = ET.fromstring(text)
    count = 0
    for parent in list(root.iter()):
        for block in [c for c in parent if c.tag == AAPT_NS + 'attr']:
            count += 1
            child = list(block)[0]
            tag = child.tag.split('}')[-1]
            kind = 'animator' if tag in ('objectAnimator', 'set', 'animator', 'propertyValuesHolder') else \
                'interpolator' if 'nterpolator' in tag else 'drawable'
            iname = '%s_inline_%d' % (stem, count)
            os.makedirs(os.path.join(dest, kind), exist_ok=True)
            ET.ElementTree(child).write(os.path.join(dest, kind, iname + '.xml'), encoding='utf-8', xml_declaration=True)
            prefix, _, attr = block.get('name').rpartition(':')
            parent.set((ANDROID_NS if prefix == 'android' else '') + attr, '@%s/%s' % (kind, iname))
            parent.remove(block)
    return ET.tostring(root, encoding='unicode')


def read_rtxt(path):
    entries = []
    for line in open(path, encoding='utf-8'):
        parts = line.split(None, 3)
        if len(parts) == 4:
            entries.append(tuple(parts))
    return entries


def merge_manifest(libs, out):
    """The app's manifest plus each library's application components and permissions."""
    tools = '{http://schemas.android.com/tools}'
    text = open(MANIFEST, encoding='utf-8').read()
    seen = set(re.findall(r'<(?:activity|service|receiver|provider|uses-permission)[^>]*android:name="([^"]+)"', text))
    # <meta-data android:name="X" tools:node="remove" /> in the app's manifest drops X from the libraries' entries
    removed = set(re.findall(r'<meta-data android:name="([^"]+)" tools:node="remove" />', text))
    text = re.sub(r'\s*<meta-data android:name="[^"]+" tools:node="remove" />', '', text)
    merged = {}
    for name, d in libs:
        man = os.path.join(d, 'AndroidManifest.xml')
        if not os.path.exists(man):
            continue
        root = ET.fromstring(open(man, encoding='utf-8').read().replace('${applicationId}', APP_PACKAGE))
        package = root.get('package') or ''
        app = root.find('application')
        for element in root.findall('uses-permission') + list(app if app is not None else []):
            if element.get(tools + 'node') == 'remove':
                continue
            for el in element.iter():
                for key in [k for k in el.attrib if k.startswith(tools)]:
                    del el.attrib[key]
            cname = element.get(ANDROID_NS + 'name') or ''
            if cname.startswith('.'):
                cname = package + cname
                element.set(ANDROID_NS + 'name', cname)
            if cname in seen:
                continue
            for child in [c for c in element if c.get(ANDROID_NS + 'name') in removed]:
                element.remove(child)
            key = (element.tag, cname)
            if key not in merged:
                merged[key] = element
                continue
            # the same component in several libraries (startup initializers, Firebase registrars): join children
            have = {c.get(ANDROID_NS + 'name') for c in merged[key]} | removed
            merged[key].extend(c for c in element if c.get(ANDROID_NS + 'name') not in have)
    serial = lambda e: re.sub(r'\sxmlns:\w+="[^"]*"', '', ET.tostring(e, encoding='unicode'))
    permissions = [serial(e) for (tag, n), e in merged.items() if tag == 'uses-permission']
    components = [serial(e) for (tag, n), e in merged.items() if tag != 'uses-permission']
    text = text.replace('<application', '\n'.join(permissions) + '\n    <application', 1)
    text = text.replace('</application>', '\n'.join(components) + '\n    </application>', 1)
    with open(out, 'w', encoding='utf-8') as f:
        f.write(text)


def write_library_r(libs, app_rtxt):
    app = {(t, n): (k, v) for k, t, n, v in read_rtxt(app_rtxt)}
    by_package = {}
    for name, d in libs:
        rtxt = os.path.join(d, 'R.txt')
        man = os.path.join(d, 'AndroidManifest.xml')
        if not os.path.exists(rtxt) or not os.path.exists(man):
            continue
        package = ET.parse(man).getroot().get('package')
        if package and package != APP_PACKAGE:
            by_package.setdefault(package, {}).update({(t, n): k for k, t, n, v in read_rtxt(rtxt)})
    for package, fields in by_package.items():
        types = {}
        for (t, n), k in sorted(fields.items()):
            found = app.get((t, n))
            if found is None and t == 'styleable':
                # a styleable index whose android: attribute was replaced by a placeholder of the same name
                found = app.get((t, n.replace('_android_', '_', 1)))
            if found is None:
                continue
            types.setdefault(t, []).append('    public static %s %s = %s;' % (
                'final int[]' if k == 'int[]' else 'final int', n, found[1].strip()))
        body = ''.join('  public static final class %s {\n%s\n  }\n' % (t, '\n'.join(lines))
                       for t, lines in sorted(types.items()))
        out = os.path.join(R_SRC, *package.split('.'), 'R.java')
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, 'w', encoding='utf-8') as f:
            f.write('package %s;\n\npublic final class R {\n%s}\n' % (package, body))


POM_NS = '{http://maven.apache.org/POM/4.0.0}'


def pom_fields(group, artifact, version):
    """Name, description, url, author and [(licence name, url)] from a POM, the last three inherited from parents."""
    fields = {'name': None, 'description': None, 'url': None, 'author': None, 'licenses': None}
    values = {'groupId': group, 'artifactId': artifact, 'version': version}
    first = True
    while group and artifact and version:
        path = os.path.join(M2, *group.split('.'), artifact, version, '%s-%s.pom' % (artifact, version))
        if not os.path.exists(path):
            break
        root = ET.parse(path).getroot()
        ns = POM_NS if root.tag.startswith(POM_NS) else ''
        text = lambda tag: (root.findtext(ns + tag) or '').strip() or None
        if first:
            fields['name'], fields['description'] = text('name'), text('description')
        fields['url'] = fields['url'] or text('url')
        fields['author'] = (fields['author'] or text('organization/' + ns + 'name')
                            or text('developers/' + ns + 'developer/' + ns + 'name'))
        if fields['licenses'] is None and root.find(ns + 'licenses') is not None:
            fields['licenses'] = [((l.findtext(ns + 'name') or '').strip(), (l.findtext(ns + 'url') or '').strip())
                                  for l in root.find(ns + 'licenses')] or None
        parent = root.find(ns + 'parent')
        group, artifact, version = [parent.findtext(ns + t) if parent is not None else None
                                    for t in ('groupId', 'artifactId', 'version')]
        first = False
    for key in ('name', 'description', 'url', 'author'):
        value = fields[key]
        if value:
            value = re.sub(r'\$\{(?:project\.)?(groupId|artifactId|version)\}', lambda m: values[m.group(1)], value)
            fields[key] = None if '${' in value else ' '.join(value.split())
    return fields


def license_id(name, url):
    text = (name + ' ' + url).lower()
    if 'apache' in text and '2' in text:
        return 'apache_2_0'
    if re.search(r'\bmit\b', text):
        return 'mit'
    return re.sub(r'[^a-z0-9]+', '_', (name or url).lower()).strip('_')


def string_value(text):
    text = text.replace('&', '&amp;').replace('<', '&lt;').replace('>', '&gt;')
    text = text.replace('\\', '\\\\').replace('"', '\\"').replace("'", "\\'")
    return '\\' + text if text[:1] in ('@', '?') else text


def about_libraries(libs):
    """A values file with the AboutLibraries definitions of every library pom.xml ships but those carrying their own."""
    pom = ET.parse(os.path.join(BASE, 'pom.xml')).getroot()
    ns = POM_NS
    shipped = [d for d in pom.findall(ns + 'dependencies/' + ns + 'dependency')
               if (d.findtext(ns + 'scope') or 'compile') not in ('test', 'provided')]
    shipped += pom.findall('.//' + ns + 'artifactItem')
    own = set()
    for name, d in libs:
        for path in glob.glob(os.path.join(d, 'res', 'values', '*.xml')):
            if 'name="define_' in open(path, encoding='utf-8').read():
                own.add(name)
    strings, licenses, seen = [], {}, set()
    for dep in shipped:
        group, artifact, version = [dep.findtext(ns + t) for t in ('groupId', 'artifactId', 'version')]
        uid = re.sub(r'[^a-z0-9]+', '_', ('%s__%s' % (group, artifact)).lower())
        if '%s-%s' % (artifact, version) in own or uid in seen:
            continue
        seen.add(uid)
        fields = pom_fields(group, artifact, version)
        ids = []
        for name, url in fields['licenses'] or []:
            lid = license_id(name, url)
            ids.append(lid)
            licenses.setdefault(lid, (name or url, url))
        strings.append(('define_' + uid, ''))
        for key, value in (('libraryName', fields['name'] or artifact), ('libraryVersion', version),
                           ('libraryArtifactId', '%s:%s:%s' % (group, artifact, version)),
                           ('libraryWebsite', fields['url']), ('libraryDescription', fields['description']),
                           ('author', fields['author']), ('licenseIds', ','.join(ids))):
            if value:
                strings.append(('library_%s_%s' % (uid, key), value))
    for lid, (name, url) in sorted(licenses.items()):
        text = '%s. The licence\'s text: %s' % (name, url) if url else name
        strings += [('define_license_' + lid, ''), ('license_%s_licenseName' % lid, name),
                    ('license_%s_licenseWebsite' % lid, url), ('license_%s_licenseShortDescription' % lid, text),
                    ('license_%s_licenseDescription' % lid, text)]
    os.makedirs(os.path.join(LIBRARY_RES, 'values'), exist_ok=True)
    with open(os.path.join(LIBRARY_RES, 'values', 'about_libraries.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for name, value in strings:
            f.write('    <string name="%s" translatable="false">%s</string>\n' % (name, string_value(value)))
        f.write('</resources>\n')


def main():
    global KNOWN_ATTRS
    KNOWN_ATTRS = framework_attrs()
    jetify(os.path.join(TARGET, 'classes'))
    main_libs = unpack('main', os.path.join(TARGET, 'classes'))
    unpack('test', os.path.join(TARGET, 'test-classes'), {name for name, d in main_libs})
    res_dirs = [patch_res(name, os.path.join(d, 'res')) for name, d in main_libs if os.path.isdir(os.path.join(d, 'res'))]
    os.makedirs(R_SRC, exist_ok=True)
    symbols = os.path.join(TARGET, 'r-symbols')
    os.makedirs(symbols, exist_ok=True)
    apk = os.path.join(TARGET, 'resources.ap_')
    manifest = os.path.join(TARGET, 'AndroidManifest.xml')
    merge_manifest(main_libs, manifest)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest, '-I', FRAMEWORK,
           '-J', R_SRC, '--output-text-symbols', symbols, '-F', apk]
    if os.path.isdir(APP_RES):
        cmd += ['-S', APP_RES]
    about_libraries(main_libs)
    cmd += ['-S', LIBRARY_RES]
    if os.path.isdir(APP_ASSETS):
        cmd += ['-A', APP_ASSETS]
    for d in res_dirs:
        cmd += ['-S', d]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit('aapt failed')
    write_library_r(main_libs, os.path.join(symbols, 'R.txt'))
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n'
                % (apk, manifest, APP_PACKAGE))


main()
