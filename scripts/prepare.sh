#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs onto the classpath, runs Debian's
# aapt over the app's and the AARs' resources, and writes R for the app and for every library package, plus Robolectric's test_config.
# Usage: prepare.sh <target-dir>
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
app_pkg=com.yn.magnifier.leying
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes"

# 1. AARs: classes onto target/classes, resources patched for aapt v1
aars=$target/aars
mkdir -p "$aars"
res_args=()
lib_dirs=()
for aar in $(tr ':' ' ' < "$target/aars.txt"); do
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id ([^>]*)/>#<item type="id" \1/>#g' \
        -e 's#(<attr name="android:[^"]*")[ ]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[ ]+(name="android:[^"]*")#<attr \1#g'
      find "$dir/res" -name '*.xml' ! -path '*/values*/*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
    fi
    touch "$dir/.done"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$target/classes"
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  lib_dirs+=("$dir")
done

# 2. aapt
gen=$target/generated-sources/r
rm -rf "$gen" "$target/aapt"
mkdir -p "$gen" "$target/aapt"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$gen" --output-text-symbols "$target/aapt" \
  -F "$target/resources.ap_"

# 3. R for each library package (its own names, the app's ids), and the two packages the app's
# code reads its own resources through
write_r() { # <package> <names R.txt or -> 
  local pkg=$1 names=$2 out=$gen/${1//.//}/R.java
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" -v filter="$names" '
    BEGIN { if (filter != "-") while ((getline l < filter) > 0) { split(l, p, " "); want[p[2] "/" p[3]] = 1 } }
    FNR == NR { split($0, p, " "); key = p[2] "/" p[3]; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
                if (filter == "-" || key in want) { type[key] = p[1]; val[key] = v; cls[p[2]] = 1; order[++n] = key } next }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (c in cls) {
        print "  public static final class " c " {"
        for (i = 1; i <= n; i++) { k = order[i]; split(k, q, "/"); if (q[1] != c) continue
          if (type[k] == "int[]") { v = val[k]; gsub(/[{}]/, "", v); print "    public static int[] " q[2] " = new int[] {" v "};" }
          else print "    public static int " q[2] " = " val[k] ";" }
        print "  }"
      }
      print "}"
    }' "$target/aapt/R.txt" > "$out"
}
for dir in "${lib_dirs[@]}"; do
  [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && write_r "$pkg" "$dir/R.txt"
done
write_r com.baidu.ocr.ui -
write_r com.umeng.umzid -

# 4. Robolectric's binary resources
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app_pkg
EOF
