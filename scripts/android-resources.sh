#!/usr/bin/env bash
# Build step run by Maven (maven-antrun-plugin, generate-sources): puts the AARs' classes on the class
# path and makes the resource table and the libraries' R classes with Debian's aapt.
set -u
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 aar folder, $2 classes folder
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); d=$T/aar/$n
    mkdir -p "$d"
    unzip -q -o "$f" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2" 2>/dev/null
    # aapt 1 can't read these two forms of the libraries' values
    for v in "$d"/res/values*/*.xml; do
      [ -f "$v" ] && sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/name="android:lStar"/d' "$v"
    done
  done
  return 0
}

if [ ! -f $T/aar/.done ] || [ pom.xml -nt $T/aar/.done ]; then
  rm -rf $T/aar; mkdir -p $T/aar $T/classes $T/test-classes
  unpack $T/aars/main $T/classes
  mkdir -p $T/aars/testonly
  for f in $T/aars/all/*.aar; do [ -e "$T/aars/main/$(basename "$f")" ] || cp "$f" $T/aars/testonly/; done
  unpack $T/aars/testonly $T/test-classes
  touch $T/aar/.done
fi

res=(); pkgs=()
for f in $T/aars/main/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I $FRAMEWORK \
  -J $T/generated-sources/r -F $T/resources.ap_ || exit 1
# The app keeps its own R.java (its ids are fixed by res/values/public.xml)
rm -f $T/generated-sources/r/com/example/reporteservicio/R.java

# Robolectric's binary resource mode reads this
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.reporteservicio
P
