#!/usr/bin/env python3
"""Android steps of the Maven build, run by the pom (antrun) in generate-sources.

1. Unpacks each AAR that maven-dependency-plugin copied to target/aars: its classes go into
   target/classes (target/test-classes for test-only libraries), its res/ is rewritten into a form
   that Debian's aapt v1 (API 29 framework) compiles, under target/libres/<name>/res.
2. Runs one aapt pass over src/main/res and the libraries' res: target/resources.ap_ (read by
   Robolectric), target/R.txt and the app's R class.
3. Writes each library's R class with only its own symbols, ids taken from the app's R.txt.
"""
import argparse, glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')


def framework_attrs(framework):
    out = subprocess.run(['aapt', 'dump', 'resources', framework], capture_output=True, text=True).stdout
    return set(re.findall(r'spec resource 0x0101\w+ android:attr/(\w+):', out))


def api_level(dirname):
    m = re.search(r'-v(\d+)$', dirname)
    return int(m.group(1)) if m else 0


def rewrite_res(src, dst, known):
    macros = {}
    for f in glob.glob(os.path.join(src, 'values*', '*.xml')):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[name] = value.strip()

    def unmacro(text):
        for _ in range(5):
            text = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
        return text

    def missing(name):
        return name not in known


    for d in sorted(os.listdir(src)):
        if api_level(d) >= 30:
            continue
        os.makedirs(os.path.join(dst, d), exist_ok=True)
        for fn in os.listdir(os.path.join(src, d)):
            path = os.path.join(src, d, fn)
            out = os.path.join(dst, d, fn)
            if not fn.endswith('.xml'):
                shutil.copyfile(path, out)
                continue
            text = unmacro(open(path, encoding='utf-8').read())
            if d.startswith('values'):
                text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)

                def styleable(m):
                    body = m.group(0)
                    body = re.sub(r'<attr( format="[^"]*")? name="(android:\w+)"( format="[^"]*")?', r'<attr name="\2"', body)
                    return re.sub(r'<attr name="android:(\w+)"',
                                  lambda a: f'<attr name="android_{a.group(1)}"' if missing(a.group(1)) else a.group(0), body)
                text = re.sub(r'<declare-styleable[\s\S]*?</declare-styleable>', styleable, text)
                text = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>',
                              lambda m: '' if missing(m.group(1)) else m.group(0), text)
                text = re.sub(r'<item name="android:(\w+)"[^>]*/>',
                              lambda m: '' if missing(m.group(1)) else m.group(0), text)
            else:
                text = re.sub(r'@id/', '@+id/', text)
                text = re.sub(r'\s+android:(\w+)="[^"]*"',
                              lambda m: '' if missing(m.group(1)) else m.group(0), text)
            text = re.sub(r'\?android:attr/(\w+)', lambda m: '@null' if missing(m.group(1)) else m.group(0), text)
            open(out, 'w', encoding='utf-8').write(text)


def unpack(aar, test_only, known):
    name = os.path.basename(aar)[:-4]
    base = os.path.join(TARGET, 'aar', name)
    done = os.path.join(base, '.done')
    if os.path.exists(done) and os.path.getmtime(done) >= os.path.getmtime(aar):
        return name, base
    shutil.rmtree(base, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(base)
    classes = os.path.join(TARGET, 'test-classes' if test_only else 'classes')
    for jar in [os.path.join(base, 'classes.jar')] + glob.glob(os.path.join(base, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if not entry.startswith('META-INF/') or entry.endswith('.kotlin_module'):
                        z.extract(entry, classes)
    res = os.path.join(base, 'res')
    libres = os.path.join(TARGET, 'libres', name, 'res')
    shutil.rmtree(os.path.dirname(libres), ignore_errors=True)
    if os.path.isdir(res) and os.listdir(res):
        rewrite_res(res, libres, known)
    open(done, 'w').close()
    return name, base


def read_symbols(path):
    symbols = {}
    for line in open(path, encoding='utf-8'):
        parts = line.rstrip('\n').split(' ', 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_library_r(packages, app_symbols, out_dir):
    for package, names in packages.items():
        lines = [f'package {package};', '', 'public final class R {']
        by_type = {}
        for (rtype, name) in sorted(names):
            if (rtype, name) in app_symbols:
                by_type.setdefault(rtype, []).append((name, app_symbols[(rtype, name)]))
        for rtype, entries in sorted(by_type.items()):
            lines.append(f'  public static final class {rtype} {{')
            for name, (jtype, value) in entries:
                lines.append(f'    public static final {jtype} {name} = {value};')
            lines.append('  }')
        lines.append('}')
        path = os.path.join(out_dir, *package.split('.'), 'R.java')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        open(path, 'w', encoding='utf-8').write('\n'.join(lines) + '\n')


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--framework', required=True)
    ap.add_argument('--test-only', default='')
    args = ap.parse_args()
    test_only = [t for t in args.test_only.split(',') if t]
    known = framework_attrs(args.framework)

    packages, res_dirs = {}, []
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aars', '*.aar'))):
        name, base = unpack(aar, any(os.path.basename(aar).startswith(t + '-') for t in test_only), known)
        libres = os.path.join(TARGET, 'libres', name, 'res')
        if os.path.isdir(libres):
            res_dirs.append(libres)
        rtxt = os.path.join(base, 'R.txt')
        manifest = os.path.join(base, 'AndroidManifest.xml')
        if os.path.exists(rtxt) and os.path.exists(manifest):
            package = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
            packages.setdefault(package, set()).update(read_symbols(rtxt).keys())

    # The framework attributes that API 29 lacks, declared once as local attributes for the styleables.
    local = set()
    for d in res_dirs:
        for f in glob.glob(os.path.join(d, 'values*', '*.xml')):
            local.update(re.findall(r'<attr name="(android_\w+)"', open(f, encoding='utf-8').read()))
    compat = os.path.join(TARGET, 'libres', 'framework-compat', 'res', 'values')
    os.makedirs(compat, exist_ok=True)
    open(os.path.join(compat, 'attrs.xml'), 'w').write(
        '<resources>\n' + ''.join(f'  <attr name="{a}" format="reference"/>\n' for a in sorted(local)) + '</resources>\n')
    res_dirs.append(os.path.dirname(compat))

    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'),
           '-I', args.framework, '-S', os.path.join(ROOT, 'src/main/res')]
    for d in res_dirs:
        cmd += ['-S', d]
    assets = os.path.join(ROOT, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-J', gen, '--output-text-symbols', TARGET, '-F', os.path.join(TARGET, 'resources.ap_')]
    if subprocess.run(cmd).returncode != 0:
        sys.exit('aapt failed')
    app_symbols = {k: v for k, v in read_symbols(os.path.join(TARGET, 'R.txt')).items()}
    packages.pop('com.jalnorix.app', None)
    write_library_r(packages, app_symbols, gen)


if __name__ == '__main__':
    main()
