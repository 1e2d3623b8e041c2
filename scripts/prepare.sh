#!/usr/bin/env bash
# Bootstrap run before `mvn` (plain Maven can't use AARs, and there is no Android SDK):
#  1. collect the dependency graph (POMs only), dropping <type>aar</type> from cached POMs until none is left;
#  2. fetch the .aar of every graph artifact packaged as aar, and write its classes.jar (+ libs/*.jar)
#     as <a>-<v>.jar beside it in the local repository (Maven accepts such an untracked file);
#  3. unpack the AARs' res/, R.txt and manifest under target/prep/aar, and link all resources with aapt into
#     target/resources.ap_ + target/R.txt, against an API 33 table taken from android-all 13;
#  4. write the library R classes (target/generated-sources/library-r) and check the checked-in app R.java.
# Idempotent; quick when warm. Needs java, mvn, python3 and aapt (apt-get install aapt).
set -euo pipefail
cd "$(dirname "$0")/.."
REPO=${MAVEN_REPO:-$HOME/.m2/repository}   # set MAVEN_REPO to use another local repository
T=target/prep
MVN=(mvn -B -q ${MAVEN_REPO:+-Dmaven.repo.local=$MAVEN_REPO})
DEP=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
ANDROID33=org.robolectric:android-all:13-robolectric-9030017
mkdir -p "$T"
export REPO T

command -v aapt >/dev/null || { echo "prepare: aapt missing (apt-get install -y aapt)" >&2; exit 1; }

strip_aar_types() {
  grep -rl --include='*.pom' '<type>aar</type>' "$REPO" 2>/dev/null | xargs -r sed -i 's#<type>aar</type>##' || true
}

# --- 1. dependency graph (skipped while pom.xml is unchanged and every jar is still there) ---
graph_ok() {
  [ -s "$T/aars.txt" ] && [ "$T/aars.txt" -nt pom.xml ] || return 1
  while read -r path _; do [ -f "$REPO/$path.jar" ] && [ -f "$REPO/$path.aar" ] || return 1; done < "$T/aars.txt"
}
if ! graph_ok; then
  for i in 1 2 3 4 5 6 7 8; do
    strip_aar_types
    if "${MVN[@]}" "$DEP:tree" -DoutputType=text -DoutputFile="$T/deps.txt" > "$T/tree.log" 2>&1 \
       && ! grep -rqs --include='*.pom' '<type>aar</type>' "$REPO"; then break; fi
    [ "$i" = 8 ] && { cat "$T/tree.log" >&2; echo "prepare: dependency graph does not resolve" >&2; exit 1; }
  done
  # graph artifacts whose POM says aar: "<repo path without extension> <scope>"
  python3 - <<'EOF'
import os, re
repo, t = os.environ["REPO"], os.environ["T"]
out = []
for line in open(f"{t}/deps.txt").read().splitlines()[1:]:
    parts = re.sub(r"^[|+\\\- ]+", "", line).split()[0].split(":")
    g, a, v, scope = parts[0], parts[1], parts[-2], parts[-1]
    path = f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}"
    if "<packaging>aar</packaging>" in open(f"{repo}/{path}.pom", encoding="utf-8").read():
        out.append(f"{path} {scope} {g}:{a}:{v}")
open(f"{t}/aars.txt", "w").write("".join(l + "\n" for l in dict.fromkeys(out)))  # graph order
EOF
  # fetch the missing .aar files (and the API 33 android-all) in one run of a throwaway pom
  python3 - "$ANDROID33" <<'EOF'
import os, sys
repo, t = os.environ["REPO"], os.environ["T"]
deps = []
for line in open(f"{t}/aars.txt"):
    path, scope, gav = line.split()
    if not os.path.exists(f"{repo}/{path}.aar"):
        deps.append(gav.split(":") + ["aar"])
g, a, v = sys.argv[1].split(":")
if not os.path.exists(f"{repo}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.jar"):
    deps.append([g, a, v, "jar"])
body = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{ty}</type>"
               "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
               for g, a, v, ty in deps)
open(f"{t}/fetch-pom.xml", "w").write(
    '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>fetch</artifactId><version>0</version>'
    f'<packaging>pom</packaging><dependencies>{body}</dependencies></project>')
open(f"{t}/fetch-count", "w").write(str(len(deps)))
EOF
  if [ "$(cat "$T/fetch-count")" != 0 ]; then
    "${MVN[@]}" -f "$T/fetch-pom.xml" "$DEP:resolve" > "$T/fetch.log" 2>&1 || { cat "$T/fetch.log" >&2; exit 1; }
  fi
fi

# --- 2./3. jars beside the AARs, unpacked res, the aapt -I apk, library res copies ---
python3 - "$ANDROID33" <<'EOF'
import os, re, shutil, sys, zipfile
repo, t = os.environ["REPO"], os.environ["T"]

def write_atomic(dst, fill):
    tmp = dst + ".tmp"
    fill(tmp)
    os.replace(tmp, dst)

def merged_jar(aar, dst):
    with zipfile.ZipFile(aar) as z:
        libs = sorted(n for n in z.namelist() if n.startswith("libs/") and n.endswith(".jar"))
        if not libs and "classes.jar" in z.namelist():
            with z.open("classes.jar") as src, open(dst, "wb") as out:
                shutil.copyfileobj(src, out)
            return
        seen = set()
        with zipfile.ZipFile(dst, "w", zipfile.ZIP_DEFLATED) as out:
            for inner in (["classes.jar"] if "classes.jar" in z.namelist() else []) + libs:
                with z.open(inner) as f, zipfile.ZipFile(f) as j:
                    for e in j.infolist():
                        if e.filename not in seen:
                            seen.add(e.filename)
                            out.writestr(e, j.read(e))

ID = re.compile(r'<id\s+name="([^"]+)"\s*/>')
libres = []
for line in open(f"{t}/aars.txt"):
    path, scope, gav = line.split()
    aar, jar = f"{repo}/{path}.aar", f"{repo}/{path}.jar"
    if not os.path.exists(jar) or os.path.getmtime(jar) < os.path.getmtime(aar):
        write_atomic(jar, lambda tmp: merged_jar(aar, tmp))
    d = f"{t}/aar/{os.path.basename(path)}"
    if not os.path.exists(d + "/.done") or os.path.getmtime(d + "/.done") < os.path.getmtime(aar):
        shutil.rmtree(d, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            for n in z.namelist():
                if n.startswith("res/") and not n.endswith("/") or n in ("R.txt", "AndroidManifest.xml"):
                    z.extract(n, d)
        for root, _, files in os.walk(d + "/res"):  # aapt 1 rejects <id name="x"/>
            for f in files:
                p = os.path.join(root, f)
                if os.path.basename(root).startswith("values") and f.endswith(".xml"):
                    s = open(p, encoding="utf-8").read()
                    if ID.search(s):
                        open(p, "w", encoding="utf-8").write(ID.sub(r'<item type="id" name="\1"/>', s))
        open(d + "/.done", "w").close()
    if scope != "test" and os.path.isdir(d + "/res"):
        libres.append(d + "/res")
new = "".join(r + "\n" for r in libres)
if not os.path.exists(f"{t}/libres.txt") or open(f"{t}/libres.txt").read() != new:
    open(f"{t}/libres.txt", "w").write(new)

# aapt 10 can't read newer framework tables: -I an uncompressed zip of android-all 13's (API 33)
g, a, v = sys.argv[1].split(":")
apk = f"{t}/android-33.apk"
if not os.path.exists(apk):
    def build(tmp):
        with zipfile.ZipFile(f"{repo}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.jar") as src, \
             zipfile.ZipFile(tmp, "w", zipfile.ZIP_STORED) as out:
            for n in ("AndroidManifest.xml", "resources.arsc"):
                out.writestr(n, src.read(n))
    write_atomic(apk, build)
EOF

# --- 3. aapt: skipped while nothing it reads changed ---
if [ ! -s target/R.txt ] || [ ! -s target/resources.ap_ ] \
   || [ -n "$(find src/main/res src/main/AndroidManifest.xml "$T/libres.txt" -newer target/resources.ap_ | head -1)" ]; then
  args=()
  while read -r d; do args+=(-S "$d"); done < "$T/libres.txt"
  rm -rf target/resources.ap_ target/R.txt "$T/aapt-r" && mkdir -p "$T/aapt-r"  # -J: needed for R.txt, unused
  aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I "$T/android-33.apk" \
    -S src/main/res "${args[@]}" -F target/resources.ap_ -J "$T/aapt-r" --output-text-symbols target/ > "$T/aapt.log" 2>&1 \
    || { cat "$T/aapt.log" >&2; echo "prepare: aapt failed" >&2; exit 1; }
fi

# --- 4. library R classes from target/R.txt; check the app's checked-in R.java against it ---
python3 - <<'EOF'
import os, re, sys, collections
t = os.environ["T"]
table = {}
for line in open("target/R.txt", encoding="utf-8"):
    kind, typ, name, value = line.rstrip("\n").split(" ", 3)
    table[(typ, name)] = (kind, value)

by_pkg = collections.defaultdict(set)
for line in open(f"{t}/aars.txt"):
    d = f"{t}/aar/{os.path.basename(line.split()[0])}"
    if not os.path.exists(d + "/R.txt") or not os.path.getsize(d + "/R.txt"):
        continue
    pkg = re.search(r'package="([^"]+)"', open(d + "/AndroidManifest.xml", encoding="utf-8").read()).group(1)
    for l in open(d + "/R.txt", encoding="utf-8"):
        if l.strip():
            _, typ, name, _ = l.split(" ", 3)
            if (typ, name) in table:
                by_pkg[pkg].add((typ, name))

out_root = "target/generated-sources/library-r"
wanted = set()
for pkg, syms in sorted(by_pkg.items()):
    if pkg == "com.evneto.chiyocast":
        continue
    lines = [f"package {pkg};\n\n/** Generated by scripts/prepare.sh from target/R.txt. */\npublic final class R {{\n"]
    for typ in sorted({ty for ty, _ in syms}):
        lines.append(f"  public static final class {typ} {{\n")
        for ty, name in sorted(s for s in syms if s[0] == typ):
            kind, value = table[(ty, name)]
            jt = "int[]" if kind == "int[]" else "int"
            lines.append(f"    public static {jt} {name} = {value};\n")
        lines.append("  }\n")
    lines.append("}\n")
    path = f"{out_root}/{pkg.replace('.', '/')}/R.java"
    wanted.add(path)
    text = "".join(lines)
    if not os.path.exists(path) or open(path, encoding="utf-8").read() != text:
        os.makedirs(os.path.dirname(path), exist_ok=True)
        open(path, "w", encoding="utf-8").write(text)
for root, _, files in os.walk(out_root):
    for f in files:
        if os.path.join(root, f) not in wanted:
            os.remove(os.path.join(root, f))

# the app's R.java is checked in: every id in it must be the one aapt assigned (pinned by public.xml)
bad, n, typ = [], 0, None
for line in open("src/main/java/com/evneto/chiyocast/R.java", encoding="utf-8"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        typ = m.group(1)
    m = re.match(r"\s*public static int (\w+) = (0x[0-9a-fA-F]+);", line)
    if m:
        n += 1
        got = table.get((typ, m.group(1)), (None, "missing"))[1]
        if got == "missing" or int(got, 16) != int(m.group(2), 16):
            bad.append(f"  R.{typ}.{m.group(1)}: R.java {m.group(2)}, aapt {got}")
if bad or not n:
    sys.exit("prepare: R.java ids differ from target/R.txt (fix src/main/res/values/public.xml):\n" + "\n".join(bad))
print(f"prepare: {len(wanted)} library R classes; {n} R.java ids match target/R.txt")
EOF
