#!/usr/bin/env python3
"""Finds which source files of the numbered parts compile, and keeps the build's excludes and the README in step.

  python3 .ci/left-out.py            compile to a fixed point and print the counts (nothing written)
  python3 .ci/left-out.py --why F..  also print the compiler's errors for the files F (paths from the repo root)
  python3 .ci/left-out.py --write    also rewrite the excludes of extension/pom.xml and the README's left-out section

One copy of each class name is a candidate (part 015's first, then PREFER, then the largest); javac runs over the
candidates, every file with an error is dropped, and it runs again until the rest compiles. Needs the deps and
test-listeners modules installed (mvn -B install -pl deps,test-listeners -am). WORK (environment) names a private work directory.
"""
import collections, glob, json, os, re, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
WORK = os.environ.get('WORK', os.path.join(ROOT, 'extension', 'target', 'left-out'))
PREFER = {
    'com.torronix.scan.json.JsonMapReader': '012', 'com.torronix.scan.json.ReflectiveJsonWriter': '012',
    'com.torronix.maven.internal.DevelocityLifecycleManager': '013',
    'com.torronix.maven.common.configuration.TemplateEvaluationContext': '034',
}
# Files kept out on purpose, with the reason the README gives.
TL = 'built in the test-listeners module'
FORCED = {
    '010_torronix/src/main/java/com/torronix/clock/Clock.java': TL,
    '010_torronix/src/main/java/com/torronix/clock/MonotonicClock.java': TL,
    '010_torronix/src/main/java/com/torronix/hashing/HashDigest.java': TL,
    '010_torronix/src/main/java/com/torronix/hashing/HashIdMapper.java': TL,
    '010_torronix/src/main/java/com/torronix/hashing/HashSink.java': TL,
    '010_torronix/src/main/java/com/torronix/hashing/Hasher.java': TL,
    '010_torronix/src/main/java/com/torronix/hashing/IdMapper.java': TL,
    '010_torronix/src/main/java/com/torronix/maven/scan/extension/test/client/TestEventClient.java': TL,
    '010_torronix/src/main/java/com/torronix/maven/scan/extension/test/client/TestListenerRegistry.java': TL,
    '010_torronix/src/main/java/com/torronix/maven/scan/extension/test/listener/junit4/DescriptionIdMapper.java': TL,
    '010_torronix/src/main/java/com/torronix/maven/scan/extension/test/listener/junit4/DescriptionNames.java': TL,
    '010_torronix/src/main/java/com/torronix/maven/scan/extension/test/listener/junit4/DescriptionWithFailure.java': TL,
    '010_torronix/src/main/java/com/torronix/maven/scan/extension/test/listener/junit4/Junit4TestListener.java': TL,
    '010_torronix/src/main/java/com/torronix/maven/scan/extension/test/listener/mapping/ClientEventSink.java': TL,
    '010_torronix/src/main/java/com/torronix/maven/scan/extension/test/listener/mapping/TestEventSink.java': TL,
    '010_torronix/src/main/java/com/torronix/maven/scan/extension/test/listener/mapping/TypedIdMapper.java': TL,
    '010_torronix/src/main/java/com/torronix/maven/scan/extension/test/logging/DefaultTestLogger.java': TL,
    '010_torronix/src/main/java/com/torronix/maven/scan/extension/test/logging/TestLogger.java': TL,
    '027_client/src/main/java/com/torronix/maven/scan/extension/test/client/EventSocketClient.java':
        'the same client as `010_torronix/.../test/client/TestEventClient.java`, which the test-listeners module builds',
    '030_junitplatform/src/main/java/com/torronix/maven/scan/extension/test/listener/junitplatform/JUnitPlatformTestListener.java': TL,
    '030_junitplatform/src/main/java/com/torronix/maven/scan/extension/test/listener/junitplatform/RecordingTestExecutionListener.java': TL,
    '031_testng/src/main/java/com/torronix/maven/scan/extension/test/listener/obfuscated/logging/ConsoleLogger.java': TL,
    '031_testng/src/main/java/com/torronix/maven/scan/extension/test/listener/testng/InvocationNumberResolver.java': TL,
    '031_testng/src/main/java/com/torronix/maven/scan/extension/test/listener/testng/TestNGMethods.java': TL,
    '031_testng/src/main/java/com/torronix/maven/scan/extension/test/listener/testng/TestNGTestListener.java': TL,
}
ISSUES = {3: 'Foundation: configuration, logging, versions, scopes and the licence check', 5: 'Build-cache internals',
          6: 'Goal execution pipeline and the goal build cache', 7: 'Build scan core', 8: 'Publishing a build scan',
          9: 'Test capture', 10: 'Build cache operations, goal outcomes and goal inputs in the build scan',
          11: 'The public BuildScanApi'}


def classpath():
    f = os.path.join(WORK, 'cp.txt')
    if not os.path.exists(f):
        subprocess.run(['mvn', '-B', '-q', '-f', os.path.join(ROOT, 'extension', 'pom.xml'), 'dependency:build-classpath',
                        '-Dmdep.includeScope=compile', '-Dmdep.outputFile=' + f], check=True)
    return ':'.join(e for e in open(f).read().strip().split(':') if '/junit/' not in e and '/hamcrest/' not in e)


def sources():
    out = []
    for p in sorted(glob.glob('0*/src/main/java/**/*.java', recursive=True)):
        m = re.search(r'^\s*package\s+([\w.]+)\s*;', open(p, encoding='utf-8').read(), re.M)
        out.append(((m.group(1) + '.' if m else '') + os.path.basename(p)[:-5], p))
    return out


def choose(srcs):
    by = collections.defaultdict(list)
    for name, p in srcs:
        by[name].append(p)
    cands, dup = [], {}
    for name, paths in by.items():
        paths = [p for p in paths if '/internal/dep/' not in p]
        if not paths:
            continue
        keep = next((p for p in paths if p.startswith('015_')), None)
        if keep is None and name in PREFER:
            keep = next(p for p in paths if p.startswith(PREFER[name]))
        keep = keep or max(paths, key=os.path.getsize)
        dup.update({p: keep for p in paths if p != keep})
        if keep not in FORCED:
            cands.append(keep)
    return cands, dup


def compile_fixed_point(cands, cp):
    out = os.path.join(WORK, 'classes')
    os.makedirs(out, exist_ok=True)
    errors, rnd = {}, 0
    while True:
        rnd += 1
        lst = os.path.join(WORK, 'files.txt')
        open(lst, 'w').write('\n'.join(cands) + '\n')
        r = subprocess.run(['javac', '-proc:none', '--release', '8', '-nowarn', '-Xmaxerrs', '100000', '-encoding', 'UTF-8',
                            '-implicit:none', '-cp', cp, '-d', out, '@' + lst], capture_output=True, text=True)
        cur = None
        bad = collections.defaultdict(list)
        for line in r.stderr.splitlines():
            m = re.match(r'^(0\d\d_[^:]+\.java):\d+: error', line)
            if m:
                cur = m.group(1)
            elif re.match(r'^\S', line) and not line.startswith('0'):
                cur = None
            if cur:
                bad[cur].append(line)
        if not bad:
            if r.returncode:
                sys.exit(r.stderr[-3000:])
            return cands, errors
        errors.update(bad)
        cands = [c for c in cands if c not in bad]


def needs(lines):
    names = []
    for i, l in enumerate(lines):
        m = re.search(r'error: package (\S+) does not exist', l)
        s = re.match(r'\s+symbol:\s+(class|variable|method|interface) (\S+)', l)
        n = m.group(1) if m else (s.group(2) + ('()' if s.group(1) == 'method' else '')) if s else None
        if n and n not in names:
            names.append(n)
    if not names:
        names = [re.sub(r'^.*error: ', '', l) for l in lines if ': error: ' in l][:2]
    return ', '.join(names)[:200]


def issue_of(p):
    if not p.startswith('015_'):
        return 12
    r = p.split('/src/main/java/com/torronix/')[-1]
    if r.startswith('maven/extension/api/'):
        return 11
    if r.startswith(('maven/common/', 'maven/cache/config', 'maven/scan/extension/versions')):
        return 3
    if r.startswith('maven/scan/extension/'):
        s = r[len('maven/scan/extension/'):]
        if s.startswith(('testevents', 'test/')):
            return 9
        if s.startswith(('buildcache', 'mojoexecution', 'goalinputs')):
            return 10
        if s.startswith('scanapi'):
            return 11
        if s.startswith('connectivity') or 'AccessKeyProvisioner' in s:
            return 8
        return 7
    if r.startswith('maven/'):
        return 5 if 'import org.gradle.' in open(p, encoding='utf-8').read() else 6
    if r.startswith(('scan/client', 'scan/keyprovision', 'scan/plugin/internal/publish', 'scan/plugin/internal/accesskey')):
        return 8
    return 7


def write(srcs, built, dup, errors):
    allf = sorted(p for _, p in srcs)
    groups = collections.defaultdict(list)
    excl = [p for p in allf if p not in built]
    for p in excl:
        if '/internal/dep/' in p:
            groups['lib'].append(f'- `{p}`: the real library serves it (relocated by `deps/`)')
        elif p in dup:
            groups['dup'].append(f'- `{p}`: copy of `{dup[p]}`')
        elif p in FORCED:
            groups['forced'].append(f'- `{p}`: {FORCED[p]}')
        else:
            groups[issue_of(p)].append(f'- `{p}`: needs {needs(errors.get(p, []))}')
    out = ['## Left out of the build', '',
           f'Of the {len(allf)} source files in the numbered parts, {len(built)} are in the build and {len(excl)} are left '
           'out; each is excluded in `extension/pom.xml` and named here with its reason. `python3 .ci/left-out.py --write` '
           'finds what compiles and rewrites both lists.', '']
    if groups['forced']:
        out += ['### Kept out on purpose', ''] + groups['forced'] + ['']
    out += ['### Copies of a class that is in the build', ''] + groups['dup'] + ['']
    out += ['### Copies of library classes', ''] + groups['lib'] + ['']
    for i in sorted(k for k in groups if isinstance(k, int)):
        title = f'### Waits for issue "{ISSUES[i]}"' if i in ISSUES else \
            '### Other versions (issue "The other parts"), needing the named missing classes'
        out += [title, ''] + groups[i] + ['']
    readme = open('README.md').read()
    open('README.md', 'w').write(readme[:readme.index('## Left out of the build')] + '\n'.join(out))
    pom = open('extension/pom.xml').read()
    a = pom.index('<!-- Left out of the build')
    b = pom.index('</excludes>', a)
    lines = ''.join(f'            <exclude>{p}</exclude>\n' for p in excl)
    open('extension/pom.xml', 'w').write(pom[:a] + '<!-- Left out of the build: the README names each with its reason. -->\n'
                                         + lines + '          ' + pom[b:])
    return {k: len(v) for k, v in groups.items()}


def main():
    os.chdir(ROOT)
    os.makedirs(WORK, exist_ok=True)
    srcs = sources()
    cands, dup = choose(srcs)
    built, errors = compile_fixed_point(cands, classpath())
    built = set(built)
    print(f'{len(srcs)} files: {len(built)} compile, {len(dup)} copies, {len(srcs) - len(built) - len(dup)} others left out')
    if '--why' in sys.argv:
        for f in sys.argv[sys.argv.index('--why') + 1:]:
            print(f, 'IN THE BUILD' if f in built else 'copy of ' + dup[f] if f in dup else '')
            print('\n'.join(errors.get(f, [])))
    if '--write' in sys.argv:
        print(write(srcs, built, dup, errors))


if __name__ == '__main__':
    main()
