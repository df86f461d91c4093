#!/usr/bin/env bash
# Developer check without Maven: compiles every source into OUT (not target/), then runs the named
# test classes with JUnit. Needs one `mvn generate-sources` run first (R.java, unpacked AARs).
# usage: build/check.sh OUT [TestClass ...]
set -u
top=$(cd "$(dirname "$0")/.." && pwd)
cd "$top"
out=$1; shift
[ -f target/classpath.txt ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >/dev/null
cp=$(tr ':' '\n' < target/classpath.txt | grep -v '\.aar$' | paste -sd:):$top/target/aar-classes
rm -rf "$out/classes"; mkdir -p "$out/classes"
srcs=$(find src/main/java stubs target/generated-sources/r -name '*.java')
tests=($(find src/test/java -name "*.java" ! -name "*Test.java"))
for t in "$@"; do tests+=($(find src/test/java -name "$t.java" -name "*Test.java")); done
javac -nowarn -encoding UTF-8 -Xmaxerrs 500 -d "$out/classes" -cp "$cp" $srcs "${tests[@]}" 2>&1 | grep -v '^Note:' || true
[ $# -eq 0 ] && exit 0
names=()
for t in "$@"; do names+=("com.syridex.hikayate.$t"); done
java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -cp "$out/classes:$top/src/test/resources:$cp" org.junit.runner.JUnitCore "${names[@]}"
