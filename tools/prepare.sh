#!/usr/bin/env bash
# Fetches the androidx/material AARs (Maven puts no AAR on a class path), unpacks them into
# target/aar, merges their classes into one jar, fixes their resources for Debian's aapt 1 and
# makes R for the app and every library package plus the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
out=target/aar
mkdir -p "$out"
if [ ! -f "$out/classes.jar" ] || [ tools/aars.txt -nt "$out/classes.jar" ]; then
  rm -rf "$out"; mkdir -p "$out/files" "$out/classes"
  {
    echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
    echo '<groupId>local</groupId><artifactId>aars</artifactId><version>1</version><packaging>pom</packaging><dependencies>'
    while IFS=: read -r g a v; do
      [ -n "$g" ] && echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < tools/aars.txt
    echo '</dependencies></project>'
  } > "$out/pom.xml"
  mvn -q -B -f "$out/pom.xml" dependency:copy-dependencies -DoutputDirectory="$top/$out/files"
  for f in "$out"/files/*.aar; do
    d="$out/unpacked/$(basename "$f" .aar)"
    mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && (cd "$out/classes" && unzip -q -o "$top/$d/classes.jar" -x 'META-INF/*')
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$out/classes" && unzip -q -o "$top/$j" -x 'META-INF/*'); done
  done
  jar cf "$out/classes.jar" -C "$out/classes" .
  rm -rf "$out/classes"
fi
# aapt 1 cannot read a few newer resource forms: fix them on copies
res_args=(); pkgs=()
for d in "$out"/unpacked/*; do
  [ -d "$d/res" ] || continue
  r="$out/res/$(basename "$d")"
  if [ ! -d "$r" ]; then
    mkdir -p "$r" && cp -r "$d/res/." "$r/"
    find "$r" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen">\2</item>#g' {} +
    find "$r" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  fi
  res_args+=(-S "$r")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
jar_all=$HOME/.m2/repository/org/robolectric/android-all/14-robolectric-10818077/android-all-14-robolectric-10818077.jar
[ -f "$jar_all" ] || mvn -q -B dependency:get -Dartifact=org.robolectric:android-all:14-robolectric-10818077
mkdir -p target/generated-sources/r target/test-config/com/android/tools
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res \
  "${res_args[@]}" -I "$jar_all" -J target/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/resources.ap_
cat > target/test-config/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/resources.ap_
android_custom_package=com.selritec.kherod.uygdl
EOT
