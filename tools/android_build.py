#!/usr/bin/env python3
"""Android build steps Maven lacks, run by exec-maven-plugin in generate-sources.

target/aar/{compile,runtime,test}/*.aar (copied by maven-dependency-plugin) ->
  * classes.jar and libs/*.jar unpacked into target/classes (main) or target/test-classes (test)
  * the app manifest merged with the aars' <application> children -> target/AndroidManifest.xml
  * aapt: app res + aar res -> target/resources.ap_, target/R.txt, R.java for the app
  * one R.java per library package, from its R.txt with the app's final ids
  * com/android/tools/test_config.properties for Robolectric
"""
import glob, io, os, re, shutil, subprocess, zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'  # Debian's android-framework-res (API 29)
A = '{http://schemas.android.com/apk/res/android}'
TOOLS = '{http://schemas.android.com/tools}'
ET.register_namespace('android', A[1:-1])
ET.register_namespace('tools', TOOLS[1:-1])
GEN = 'target/generated-sources/aapt'


def unpack_jar(data, dest, services):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for n in jar.namelist():
            if n.endswith('/') or n.upper().startswith('META-INF/MANIFEST') or n.endswith('module-info.class'):
                continue
            if n.startswith('META-INF/services/'):
                services.setdefault(os.path.join(dest, n), []).extend(jar.read(n).decode().splitlines())
                continue
            path = os.path.join(dest, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(jar.read(n))


def copy_res(z, name):
    """Copy an aar's res/ for the API 29 framework aapt links against."""
    out = os.path.join('target/aar-res', name)
    shutil.rmtree(out, ignore_errors=True)
    for n in z.namelist():
        parts = n.split('/')
        if parts[0] != 'res' or n.endswith('/'):
            continue
        v = re.search(r'-v(\d+)$', parts[1])
        if v and int(v.group(1)) > 29:  # e.g. material3 values-v31/-v34 name @android: colours of API 31+
            continue
        data = z.read(n)
        if parts[1].startswith('values'):
            s = data.decode('utf-8')
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', s)
            s = re.sub(r'<attr name="android:lStar"\s*/>', '', s)  # API 31 attr; restored in the library R
            data = s.encode('utf-8')
        path = os.path.join(out, n)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(data)
    return os.path.join(out, 'res')


def merge_into(app, lib):
    """Add the lib manifest's <application> children to the app's, like the manifest merger."""
    pkg = lib.get('package')
    app_el = app.find('application')
    seen = {(e.tag, e.get(A + 'name')): e for e in app_el}
    lib_app = lib.find('application')
    for e in (lib_app if lib_app is not None else []):
        if e.get(TOOLS + 'node') == 'remove':
            continue
        for x in e.iter():
            for k in list(x.attrib):
                if k.startswith(TOOLS):
                    del x.attrib[k]
                else:
                    x.set(k, x.get(k).replace('${applicationId}', app.get('package')))
        n = e.get(A + 'name')
        if n and e.tag in ('activity', 'service', 'receiver', 'provider', 'activity-alias'):
            if n.startswith('.'):
                n = pkg + n
            elif '.' not in n:
                n = pkg + '.' + n
            e.set(A + 'name', n)
        if (e.tag, n) not in seen:
            seen[(e.tag, n)] = e
            app_el.append(e)
        else:  # same component from several aars: merge its children (e.g. ML Kit's registrar meta-data)
            have = seen[(e.tag, n)]
            names = {(c.tag, c.get(A + 'name')) for c in have}
            have.extend(c for c in e if (c.tag, c.get(A + 'name')) not in names)


def read_rtxt(text):
    ints, arrays = {}, {}
    for line in text.splitlines():
        p = line.split(None, 3)
        if len(p) < 4:
            continue
        if p[0] == 'int[]':
            arrays[p[2]] = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', p[3])]
        else:
            ints[(p[1], p[2])] = int(p[3], 0)
    return ints, arrays


def write_library_r(pkg, lib_ints, lib_arrays, app_ints):
    types = {}
    for (t, n), v in lib_ints.items():
        if t != 'styleable':
            types.setdefault(t, {})[n] = app_ints.get((t, n), v)
    styleable = {}
    for s, old_ids in lib_arrays.items():
        children = [(n[len(s) + 1:], v) for (t, n), v in lib_ints.items()
                    if t == 'styleable' and n.startswith(s + '_') and v < len(old_ids)
                    and not any(n.startswith(o + '_') and len(o) > len(s) for o in lib_arrays)]
        attrs = []
        for attr, idx in children:
            old = old_ids[idx]
            new = old if old >> 24 == 1 else app_ints.get(('attr', attr), old)  # android: attrs keep their id
            attrs.append((new, attr))
        attrs.sort()
        styleable[s] = attrs
    out = ['package %s;' % pkg, '', 'public final class R {']
    for t in sorted(set(types) | ({'styleable'} if styleable else set())):
        out.append('  public static final class %s {' % t)
        for n, v in sorted(types.get(t, {}).items()):
            out.append('    public static final int %s = 0x%08x;' % (n, v))
        if t == 'styleable':
            for s, attrs in sorted(styleable.items()):
                out.append('    public static final int[] %s = { %s };' % (s, ', '.join('0x%08x' % v for v, _ in attrs)))
                for i, (_, attr) in enumerate(attrs):
                    out.append('    public static final int %s_%s = %d;' % (s, attr, i))
        out.append('  }')
    out.append('}')
    path = os.path.join(GEN, pkg.replace('.', '/'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write('\n'.join(out) + '\n')


def main():
    manifest = ET.parse('src/main/AndroidManifest.xml')
    app = manifest.getroot()
    app_pkg = app.get('package')
    res_dirs, libs, services = ['src/main/res'], {}, {}
    for scope in ('compile', 'runtime', 'test'):
        dest = 'target/test-classes' if scope == 'test' else 'target/classes'
        for aar in sorted(glob.glob('target/aar/%s/*.aar' % scope)):
            name = os.path.basename(aar)[:-4]
            with zipfile.ZipFile(aar) as z:
                names = z.namelist()
                stamp = os.path.join(dest, '.aars', name)  # unpacked before: skip (writing files is slow here)
                fresh = not os.path.exists(stamp)
                if fresh:
                    for n in names:
                        if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                            unpack_jar(z.read(n), dest, services)
                if any(n.startswith('res/') and not n.endswith('/') for n in names):
                    res_dirs.append(copy_res(z, name) if fresh else os.path.join('target/aar-res', name, 'res'))
                if fresh:
                    os.makedirs(os.path.dirname(stamp), exist_ok=True)
                    open(stamp, 'w').close()
                lib = ET.fromstring(z.read('AndroidManifest.xml'))
                merge_into(app, lib)
                if 'R.txt' in names and z.read('R.txt').strip():
                    ints, arrays = libs.setdefault(lib.get('package'), ({}, {}))
                    i, a = read_rtxt(z.read('R.txt').decode())
                    ints.update(i)
                    arrays.update(a)
    for path, lines in services.items():
        os.makedirs(os.path.dirname(path), exist_ok=True)
        if os.path.exists(path):
            lines = open(path).read().splitlines() + lines
        with open(path, 'w') as f:
            f.write('\n'.join(dict.fromkeys(l for l in lines if l.strip())) + '\n')
    manifest.write('target/AndroidManifest.xml', encoding='utf-8', xml_declaration=True)

    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', 'target/AndroidManifest.xml', '-I', FRAMEWORK, '-J', GEN,
           '-F', 'target/resources.ap_', '--output-text-symbols', 'target']
    for d in res_dirs:
        cmd += ['-S', d]
    subprocess.run(cmd, check=True)

    app_ints, _ = read_rtxt(open('target/R.txt').read())
    for pkg, (ints, arrays) in libs.items():
        if pkg != app_pkg:
            write_library_r(pkg, ints, arrays, app_ints)

    props = 'target/test-classes/com/android/tools/test_config.properties'
    os.makedirs(os.path.dirname(props), exist_ok=True)
    with open(props, 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.abspath('target/AndroidManifest.xml'))
        f.write('android_resource_apk=%s\n' % os.path.abspath('target/resources.ap_'))
        f.write('android_custom_package=%s\n' % app_pkg)


if __name__ == '__main__':
    main()
