#!/usr/bin/env python3
"""Unpacks each AAR: its classes.jar and libs/*.jar into the classes folder, its res (adapted for aapt v1) into
res/<name>/, and its package into res/packages.txt. Usage: unpack_aars.py AAR_DIR CLASSES_DIR RES_DIR"""
import io, os, re, shutil, sys, zipfile

aar_dir, classes_dir, res_root = sys.argv[1:4]
os.makedirs(classes_dir, exist_ok=True)
shutil.rmtree(res_root, ignore_errors=True)
os.makedirs(res_root)


def unjar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.infolist():
            if entry.is_dir() or entry.filename == 'META-INF/MANIFEST.MF' or re.match(r'META-INF/[^/]+\.(SF|RSA|DSA)$', entry.filename):
                continue
            target = os.path.join(classes_dir, entry.filename)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, 'wb') as out:
                out.write(jar.read(entry))


def too_new(folder):
    m = re.search(r'-v(\d+)$', folder)
    return m is not None and int(m.group(1)) > 30


macros = {}
packages = []
files = []  # (target path, text or bytes, is_values)
for name in sorted(os.listdir(aar_dir)):
    if not name.endswith('.aar'):
        continue
    with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
        for entry in aar.namelist():
            if entry == 'classes.jar' or entry.startswith('libs/') and entry.endswith('.jar'):
                unjar(aar.read(entry))
        manifest = aar.read('AndroidManifest.xml').decode('utf-8')
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        res_entries = [e for e in aar.namelist() if e.startswith('res/') and not e.endswith('/')]
        if not res_entries:
            continue
        packages.append(package)
        base = os.path.join(res_root, name[:-4])
        for entry in res_entries:
            folder = entry.split('/')[1]
            if too_new(folder):
                continue
            data = aar.read(entry)
            target = os.path.join(base, *entry.split('/')[1:])
            if entry.endswith('.xml'):
                text = data.decode('utf-8')
                if folder.startswith('values'):
                    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                        macros[m.group(1)] = m.group(2).strip()
                files.append((target, text, folder.startswith('values')))
            else:
                files.append((target, data, False))


def styleable_attr(m):
    return re.sub(r'\s+format="[^"]*"', '', m.group(0))


for target, content, is_values in files:
    os.makedirs(os.path.dirname(target), exist_ok=True)
    if isinstance(content, bytes):
        with open(target, 'wb') as out:
            out.write(content)
        continue
    text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], content)
    if is_values:
        text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>',
                      lambda m: re.sub(r'<attr [^>]*name="android:[^"]+"[^>]*>', styleable_attr, m.group(0)), text, flags=re.S)
        text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    else:
        text = text.replace('"@id/', '"@+id/')
    with open(target, 'w', encoding='utf-8') as out:
        out.write(text)

with open(os.path.join(res_root, 'packages.txt'), 'w') as out:
    out.write(':'.join(packages))
print('unpacked %d packages with res' % len(packages))
