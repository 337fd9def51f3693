#!/usr/bin/env python3
"""Android steps of the Maven build (no Gradle, no SDK); see shared/ANDROID-BUILD.md.
Usage: android_prep.py BASEDIR TARGET ANDROID_ALL_JAR (exec-maven-plugin, generate-sources).
1. AAR classes.jar + libs/*.jar -> target/classes (main AARs) or target/test-classes (test-only AARs).
2. AAR res/ -> target/aapt-res/<aar>, <id name=x/> rewritten for aapt v1.
3. App manifest + test AAR <activity>s -> target/robolectric/AndroidManifest.xml.
4. android: attrs newer than framework-res (API 29) -> supplement apk, ids from android-all's android.R$attr.
5. One aapt run -> generated-sources/r/**/R.java and target/robolectric/resources.ap_.
6. test_config.properties for Robolectric's binary resources mode."""
import glob, io, os, re, shutil, subprocess, sys, zipfile

base, tgt, android_all = (os.path.abspath(a) for a in sys.argv[1:4])
FW = '/usr/share/android-framework-res/framework-res.apk'
APP_PKG = 'com.example.youtubeinbackground'
SIG = re.compile(r'META-INF/(MANIFEST\.MF|[^/]*\.(SF|RSA|DSA|EC))$')
ATTR_USE = re.compile(r'(?:\sandroid:(?=\w+\s*=)|name="android:|\?android:(?:attr/)?)(\w+)')


def aars(kind):
    return sorted(glob.glob(f'{tgt}/aar-files/{kind}/*.aar'))


def unpack_classes(aar, out):
    stamp = f'{out}/META-INF/aar-stamps/{os.path.basename(aar)}'
    if os.path.exists(stamp):
        return
    with zipfile.ZipFile(aar) as z:
        for n in z.namelist():
            if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                with zipfile.ZipFile(io.BytesIO(z.read(n))) as j:
                    for e in j.infolist():
                        if not e.is_dir() and not SIG.match(e.filename):
                            j.extract(e, out)
    os.makedirs(os.path.dirname(stamp), exist_ok=True)
    open(stamp, 'w').close()


def run(*cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit(f'android_prep: {" ".join(cmd[:2])} failed:\n{r.stdout}{r.stderr}')
    return r.stdout


def write(path, s):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'w', encoding='utf-8').write(s)


main, test = aars('main'), aars('test')
for a in main:
    unpack_classes(a, f'{tgt}/classes')
for a in test:
    unpack_classes(a, f'{tgt}/test-classes')

# 2. AAR resources; R packages of AARs with a non-empty R.txt; test AARs' activities
res_dirs, packages, activities, used = [], set(), [], set()
shutil.rmtree(f'{tgt}/aapt-res', ignore_errors=True)
for a in main + test:
    out = f'{tgt}/aapt-res/{os.path.basename(a)[:-4]}'
    with zipfile.ZipFile(a) as z:
        names = z.namelist()
        manifest = re.sub(r'<!--.*?-->', '', z.read('AndroidManifest.xml').decode(), flags=re.S)
        if 'R.txt' in names and z.read('R.txt').strip():
            packages.add(re.search(r'package="([^"]+)"', manifest).group(1))
        if a in test:
            activities += re.findall(r'<activity\b[^>]*?(?:/>|>.*?</activity>)', manifest, re.S)
        files = [n for n in names if n.startswith('res/') and not n.endswith('/')]
        for n in files:
            data = z.read(n)
            if n.endswith('.xml'):
                s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', data.decode('utf-8'))
                used.update(ATTR_USE.findall(s))
                data = s.encode('utf-8')
            os.makedirs(os.path.dirname(f'{out}/{n[4:]}'), exist_ok=True)
            open(f'{out}/{n[4:]}', 'wb').write(data)
        if files:
            res_dirs.append(out)

# 3. Manifest for aapt: the app's, plus the test AARs' activities
app = open(f'{base}/src/main/AndroidManifest.xml', encoding='utf-8').read()
if not re.search(r'<manifest\b[^>]*\spackage=', app):
    app = re.sub(r'<manifest\b', f'<manifest package="{APP_PKG}"', app, count=1)
app = re.sub(r'<application\b([^>]*?)/>', r'<application\1></application>', app)
app = app.replace('</application>', '\n'.join(activities) + '\n</application>', 1)
rob = f'{tgt}/robolectric'
write(f'{rob}/AndroidManifest.xml', app)
used.update(ATTR_USE.findall(app))
for f in glob.glob(f'{base}/src/main/res/**/*.xml', recursive=True):
    used.update(ATTR_USE.findall(open(f, encoding='utf-8').read()))

# 4. Framework supplement: a package "android" (id 0x01) declaring the newer attrs with their SDK-35 ids
fw_attrs = set(re.findall(r' android:attr/(\w+):', run('aapt', 'dump', 'resources', FW)))
sdk_ids = dict(re.findall(r' int (\w+) = (\d+);', run('javap', '-constants', '-cp', android_all, 'android.R$attr')))
includes = ['-I', FW]
newer = sorted(x for x in used - fw_attrs if x in sdk_ids)
if newer:
    supp = f'{tgt}/framework-supplement'
    write(f'{supp}/AndroidManifest.xml', '<manifest package="android"/>\n')
    write(f'{supp}/res/values/attrs.xml', '<resources>\n' + ''.join(
        f'<attr name="{x}"/><public type="attr" name="{x}" id="0x{int(sdk_ids[x]):08x}"/>\n' for x in newer) + '</resources>\n')
    run('aapt', 'package', '-x', '-f', '-M', f'{supp}/AndroidManifest.xml', '-S', f'{supp}/res',
        '-I', FW, '-F', f'{supp}/supplement.apk')
    includes += ['-I', f'{supp}/supplement.apk']
    print('android_prep: framework supplement for', ', '.join(newer))

# 5. aapt: R.java for the app and every AAR package with resources, plus resources.ap_
gen = f'{tgt}/generated-sources/r'
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '--no-version-vectors',
       '--min-sdk-version', '24', '--target-sdk-version', '34', '-M', f'{rob}/AndroidManifest.xml',
       *includes, '-J', gen, '-F', f'{rob}/resources.ap_', '--extra-packages', ':'.join(sorted(packages))]
for d in [f'{base}/src/main/res'] + res_dirs:  # the app's res first: highest priority
    if os.path.isdir(d):
        cmd += ['-S', d]
run(*cmd)

# 6. Robolectric's binary resources mode reads this from the test class path
write(f'{tgt}/test-classes/com/android/tools/test_config.properties',
      f'android_merged_manifest={rob}/AndroidManifest.xml\nandroid_resource_apk={rob}/resources.ap_\n'
      f'android_custom_package={APP_PKG}\n')
print(f'android_prep: {len(main)} main + {len(test)} test AARs, R for {APP_PKG} and {len(packages)} AAR packages')
