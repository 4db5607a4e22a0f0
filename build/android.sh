#!/bin/bash
# The Android part of the build, run by exec-maven-plugin in generate-sources (needs unzip, aapt,
# android-framework-res, python3, javac). Maven copied the AARs to target/aar/main and target/aar/test.
# 1. unpack each AAR's classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes),
#    keeping META-INF/*.kotlin_module and concatenating META-INF/services/*;
# 2. make AAR res digestible for aapt v1 (API 29 framework-res): drop -v30+ folders, android:lStar
#    lines, and rewrite <id name="x"/>;
# 3. merge the AAR manifests into the app's, link all resources into target/android/resources.ap_,
#    check the ids of src/main/java/net/peldavio/ivrit/R.java (kept as written) and compile only the
#    libraries' R classes;
# 4. write Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
out=target/android
rm -rf "$out"
mkdir -p "$out/gen"
res=(-S src/main/res)
manifests=()
main_pkgs=()
test_pkgs=()
unz() { unzip -qo "$@" 2>/dev/null || [ $? -eq 11 ] || { echo "unzip $* failed" >&2; return 1; }; }  # 11: none matched

for scope in main test; do
  dest=target/classes
  [ "$scope" = test ] && dest=target/test-classes
  rm -rf "$dest/META-INF/services"
  mkdir -p "$dest/META-INF/services"
  for aar in target/aar/$scope/*.aar; do
    x="$out/aar/$(basename "$aar" .aar)"
    mkdir -p "$x"
    unz "$aar" -d "$x"
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unz "$jar" -x 'META-INF/*' -d "$dest"
      unz "$jar" 'META-INF/*.kotlin_module' -d "$dest"
      rm -rf "$out/services"
      unz "$jar" 'META-INF/services/*' -d "$out/services"
      for s in "$out"/services/META-INF/services/*; do
        cat "$s" >> "$dest/META-INF/services/${s##*/}"
      done
    done
    [ -f "$x/AndroidManifest.xml" ] || continue
    manifests+=("$x/AndroidManifest.xml")
    pkg=$(sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q}' "$x/AndroidManifest.xml")
    if [ "$scope" = main ]; then main_pkgs+=("$pkg"); else test_pkgs+=("$pkg"); fi
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      find "$x/res" -mindepth 1 -maxdepth 1 -type d -regex '.*-v\([3-9][0-9]\|[1-9][0-9][0-9]\)' -exec rm -rf {} +
      find "$x/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
        -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$x/res")
    fi
  done
done

python3 build/merge_manifest.py src/main/AndroidManifest.xml "$out/AndroidManifest.xml" "${manifests[@]}"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$out/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" "${assets[@]}" \
  --extra-packages "$(printf '%s\n' "${main_pkgs[@]}" "${test_pkgs[@]}" | sort -u | paste -sd:)" \
  -J "$out/gen" -F "$out/resources.ap_"

# The app's R.java is not regenerated: public.xml must make aapt give its resources the same ids.
grep -o '[A-Za-z_]* *= *0x[0-9a-fA-F]*' src/main/java/net/peldavio/ivrit/R.java | tr -d ' ' | while read -r id; do
  grep -q "int $id;" "$out/gen/net/peldavio/ivrit/R.java" ||
    { echo "aapt gave another id than R.java's $id: see src/main/res/values/public.xml" >&2; exit 1; }
done

r_files() { for p in "$@"; do echo "$out/gen/${p//.//}/R.java"; done | sort -u; }
javac -nowarn -d target/classes $(r_files "${main_pkgs[@]}")
[ ${#test_pkgs[@]} -eq 0 ] || javac -nowarn -d target/test-classes $(r_files "${test_pkgs[@]}")

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$out/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=net.peldavio.ivrit
PROPS
