#!/usr/bin/env bash
# Compiles the HCL (Terraform) tree-sitter grammar into the shared library given as $1,
# from the C sources of the npm package; does nothing when the library is there.
set -euo pipefail
out=$(realpath -m "$1")
[ -f "$out" ] && exit 0
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
cd "$work"
npm pack --silent @tree-sitter-grammars/tree-sitter-hcl@1.2.0 >/dev/null
tar xzf ./*.tgz
mkdir -p "$(dirname "$out")"
cd package
cc -shared -fPIC -O2 -I src src/parser.c src/scanner.c -o "$out"
